package ralraren.mcss3.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** A calling mod's container screen: the layout's slot boxes place the menu's slots. */
class JsonLayoutScreenTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    /**
     * Single client instance shared by every test here; each test clears its screen again when
     * done.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    static final class Menu extends AbstractContainerMenu {
        Menu() {
            super(1);
            // Every slot starts at (0, 0), so the positions checked after rendering can only have
            // come from the layout's slot boxes.
            for (int i = 0; i < 3; i++) addSlot(new Slot(i, 0, 0));
        }
    }

    static final class TestScreen extends JsonLayoutScreen<Menu> {
        TestScreen(Menu menu) {
            super(menu, new Inventory(null), Component.literal("chest"));
        }

        // three 18x18 slot boxes in tree order: one at the top, two in a nested row below
        @Override protected String layoutJson() {
            return """
                    {"x":0,"y":0,"w":100,"h":60,"bg":"#303030","children":[
                      {"x":10,"y":8,"w":18,"h":18,"isSlot":true},
                      {"x":0,"y":30,"w":100,"h":24,"children":[
                        {"x":40,"y":32,"w":18,"h":18,"isSlot":true},
                        {"x":62,"y":32,"w":20,"h":20,"isSlot":true}]}]}""";
        }
    }

    /** A dialog larger than the window, so it is drawn scaled down about the window's centre; a drag knob. */
    static final class DragScreen extends JsonLayoutScreen<Menu> {
        final List<String> drags = new ArrayList<>();

        DragScreen(Menu menu) {
            super(menu, new Inventory(null), Component.literal("big"));
        }

        @Override protected String layoutJson() {
            return """
                    {"x":0,"y":0,"w":500,"h":300,"children":[
                      {"classes":["knob"],"x":200,"y":100,"w":50,"h":50,"dragKey":"k"}]}""";
        }
        @Override public boolean onElementDrag(String[] classes, String key, int x, int y, int relX, int relY,
                                               int width, int height, boolean initial) {
            drags.add(x + "," + y);
            return true;
        }
    }

    @Test
    void aDragInAScaledDialogReportsThePointUnderTheCursor() {
        DragScreen s = new DragScreen(new Menu());
        MC.setScreen(s);
        // The 500x300 dialog must not fit the window; otherwise the scale is 1 and the mapping
        // below is not exercised.
        assertTrue(s.dialogScale() < 1);
        // the dialog-local point (225, 125) on screen, then a drag that stays there
        double x = s.width / 2 + (225 - 250) * s.dialogScale(), y = s.height / 2 + (125 - 150) * s.dialogScale();
        assertTrue(s.mouseClicked(x, y, 0));
        // A drag with zero delta: the click and the drag each report once, at the same dialog
        // point.
        assertTrue(s.mouseDragged(x, y, 0, 0, 0));
        assertEquals(2, s.drags.size());
        assertEquals(s.drags.get(0), s.drags.get(1));
        MC.setScreen(null);
    }

    @Test
    void slotNodesMoveTheMenusSlotsToTheirBoxesInOrder() {
        Menu menu = new Menu();
        TestScreen s = new TestScreen(menu);
        MC.setScreen(s);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        // The cursor is far outside the dialog, so nothing is hovered; this render pass is what
        // moves the slots.
        s.render(g, -1000, -1000, 0);
        g.flush();

        // each 16x16 slot centred in its box, in dialog coordinates
        int[][] expected = {{11, 9}, {41, 33}, {64, 34}};
        for (int i = 0; i < 3; i++) {
            Slot slot = menu.slots.get(i);
            assertEquals(expected[i][0], slot.x, "slot " + i + " x");
            assertEquals(expected[i][1], slot.y, "slot " + i + " y");
        }
        MC.setScreen(null);
    }
}
