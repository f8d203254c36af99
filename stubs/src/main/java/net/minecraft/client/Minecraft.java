// Stand-in for Minecraft's client (the game itself is not rebuilt): the window, the GUI font, the screen, the
// resource manager and its reload, the textures, the render target and the client thread. The launcher
// (net.minecraft.client.main.Main) drives it; the game directory is the working directory.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory = new File(".");
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    /** The open screen, or null in game. */
    public Screen screen;
    /** No world is loaded: no level, game mode or player until one joins. */
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    private final Window window = new Window(854, 480, 2.0);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Thread gameThread = Thread.currentThread();

    public Minecraft() {
        resourceManager.registerReloadListener(languageManager);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Applies the GUI scale setting to the window and lays the open screen out at the new GUI size. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Closes the open screen (the Closing event, removed) and opens the next one at the window's GUI size. */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
            screen.removed();
        }
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public IntegratedServer getSingleplayerServer() {
        return null;
    }

    /** Not connected to a server. */
    public ClientPacketListener getConnection() {
        return null;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** The launcher runs the game on one thread, so the task runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.reload();
        return CompletableFuture.completedFuture(null);
    }
}
