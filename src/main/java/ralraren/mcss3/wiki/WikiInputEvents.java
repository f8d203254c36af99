package ralraren.mcss3.wiki;

import com.ixleria.internal.WikiScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Ctrl+F1 opens or closes the wiki, handled at raw-key level; vanilla's own
 * F1 hide-GUI toggle is undone.
 */
public final class WikiInputEvents {

    private static final String ENTRY_PAGE = "index";

    private WikiInputEvents() {}

    @SubscribeEvent
    public static void onRawKey(InputEvent.Key event) {
        // Only the initial press counts; repeats and releases pass through.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if ((event.getModifiers() & GLFW.GLFW_MOD_CONTROL) == 0) return;
        if (event.getKey() != GLFW.GLFW_KEY_F1) return;

        Minecraft mc = Minecraft.getInstance();
        // Ignored outside a world and while the chat screen is open.
        if (mc.player == null) return;
        if (mc.screen instanceof ChatScreen) return;

        // Must run before the screen changes, because the undo check reads the current screen.
        undoVanillaHideGuiToggle(mc);

        if (mc.screen instanceof WikiScreen current) {
            current.onClose();
        } else {
            WikiScreen.open(ENTRY_PAGE);
        }
    }

    /** Undo vanilla's F1 {@code options.hideGui} toggle so the HUD isn't left hidden. */
    private static void undoVanillaHideGuiToggle(Minecraft mc) {
        // Vanilla only toggles hideGui with no screen open, or on a pause screen that hides its menu.
        boolean vanillaToggled = (mc.screen == null
                || (mc.screen instanceof PauseScreen ps && !ps.showsPauseMenu()));
        if (vanillaToggled) {
            mc.options.hideGui = !mc.options.hideGui;
        }
    }
}
