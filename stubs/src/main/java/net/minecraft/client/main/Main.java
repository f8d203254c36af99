// Stand-in for the game's start (net.minecraft.client.main.Main) and the part of FML's loader it needs: it reads
// the mod's META-INF/neoforge.mods.toml, scans the mod's classes for the @Mod class, constructs it with a mod bus,
// posts the registration events, runs the resource reload, then reads lines from standard input: chat commands, and
// the words that press keys, click, drag, scroll, type, pass ticks and save the frame the game would show.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.neoforged.neoforgespi.locating.IModFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class Main {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** GLFW key codes of the key names the {@code key} word takes (letters and digits are their own codes). */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("space", 32), Map.entry("escape", 256), Map.entry("enter", 257), Map.entry("tab", 258),
            Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262), Map.entry("left", 263),
            Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268), Map.entry("end", 269));
    private static final int PRESS = 1;
    private static final int RELEASE = 0;
    /** The game's own packages: the stand-in's classes share the mod's class folder and are not the mod's. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "com/mojang/", "net/neoforged/");

    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        ModFile mod = loadModFile();
        if (mod == null) {
            System.out.println("[launcher] no " + MODS_TOML + " on the class path: no mod loaded");
        } else {
            ModList.get().addModFile(mod);
            System.out.println("[launcher] mod " + mod.info.getModId() + " " + mod.info.getVersion() + ": "
                    + mod.scan.getClasses().size() + " classes scanned in " + mod.path);
            constructMod(mod);
            registerSubscribers(mod);
        }
        // The player is in a world: chat reaches it and the in-game keys work.
        minecraft.player = new LocalPlayer();
        ReloadableResourceManager resources = (ReloadableResourceManager) minecraft.getResourceManager();
        // Only these three events reach the mod bus, and the setup events FML posts, such as
        // FMLCommonSetupEvent and FMLClientSetupEvent, are never posted here, so listeners for
        // them do not run.
        if (mod != null && mod.bus != null) {
            mod.bus.post(new RegisterClientReloadListenersEvent(resources));
            mod.bus.post(new RegisterPayloadHandlersEvent());
            mod.bus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        }
        // Both events fill one dispatcher here and are posted once at start, whereas in the game,
        // server commands are registered when the server starts and client commands go on a
        // dispatcher of their own.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
        minecraft.reloadResourcePacks();
        System.out.println("[launcher] resources loaded; " + COMMANDS.getRoot().getChildren().size()
                + " commands registered; reading standard input");
        readInput(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // The player leaves the world.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    private static void readInput(BufferedReader in) throws IOException {
        CommandSourceStack source = new CommandSourceStack();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("/")) {
                try {
                    COMMANDS.execute(line.substring(1), source);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            } else if (line.equals("quit")) {
                break;
            } else if (!runWord(line)) {
                System.out.println("[launcher] unknown input: " + line);
            }
        }
        System.out.println("[launcher] end of input");
    }

    /** The input words: {@code key [ctrl+][shift+][alt+]NAME}, {@code click X Y [middle]}, {@code drag X1 Y1 X2 Y2},
     *  {@code scroll X Y N}, {@code type TEXT}, {@code tick N}, {@code frame FILE.png} (coordinates in GUI units).
     *  False when the line is none of them. */
    private static boolean runWord(String line) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].strip() : "";
        switch (parts[0]) {
            case "key" -> {
                int mods = 0;
                String name = arg.toLowerCase(Locale.ROOT);
                for (String m; name.contains("+"); name = name.substring(m.length() + 1)) {
                    m = name.substring(0, name.indexOf('+'));
                    mods |= switch (m) { case "shift" -> 1; case "ctrl" -> 2; case "alt" -> 4; default -> 0; };
                }
                Integer code = KEYS.get(name);
                if (code == null && name.length() == 1) code = (int) Character.toUpperCase(name.charAt(0));
                if (code == null && name.matches("f([1-9]|1[0-2])")) code = 289 + Integer.parseInt(name.substring(1));
                if (code == null) {
                    System.out.println("[launcher] unknown key: " + arg);
                    return true;
                }
                Screen screen = mc.screen;
                if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, 0, mods)).isCanceled()) {
                    screen.keyPressed(code, 0, mods);
                }
                // The game's own F1 hides the HUD (with no screen open, or on a pause screen without its menu).
                if (code == 290 && (mc.screen == null || mc.screen instanceof PauseScreen pause && !pause.showsPauseMenu())) {
                    mc.options.hideGui = !mc.options.hideGui;
                }
                NeoForge.EVENT_BUS.post(new InputEvent.Key(code, PRESS, mods));
                NeoForge.EVENT_BUS.post(new InputEvent.Key(code, RELEASE, mods));
                // The game's chat key opens the chat in the world (it frees the mouse over the HUD).
                if (code == 'T' && screen == null && mc.screen == null) mc.setScreen(new ChatScreen(""));
            }
            case "click" -> {
                String[] xy = arg.split("\\s+");
                int button = xy.length > 2 && xy[2].equals("middle") ? 2 : 0;
                double x = Double.parseDouble(xy[0]);
                double y = Double.parseDouble(xy[1]);
                if (press(mc, x, y, button)) release(mc, x, y, button);
            }
            case "drag" -> {
                // The left button pressed at the first point, moved there in a few steps, released at the second.
                String[] xy = arg.split("\\s+");
                double x1 = Double.parseDouble(xy[0]);
                double y1 = Double.parseDouble(xy[1]);
                double x2 = Double.parseDouble(xy[2]);
                double y2 = Double.parseDouble(xy[3]);
                if (!press(mc, x1, y1, 0)) return true;
                int steps = 4;
                double dx = (x2 - x1) / steps;
                double dy = (y2 - y1) / steps;
                for (int i = 1; i <= steps; i++) {
                    double x = x1 + dx * i;
                    double y = y1 + dy * i;
                    moveMouse(mc, x, y);
                    Screen screen = mc.screen;
                    if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x, y, 0, dx, dy)).isCanceled()) {
                        screen.mouseDragged(x, y, 0, dx, dy);
                    }
                }
                release(mc, x2, y2, 0);
            }
            case "scroll" -> {
                // The mouse wheel at (X, Y), N notches (negative: towards the user, down the page).
                String[] xyn = arg.split("\\s+");
                double x = Double.parseDouble(xyn[0]);
                double y = Double.parseDouble(xyn[1]);
                double notches = Double.parseDouble(xyn[2]);
                moveMouse(mc, x, y);
                Screen screen = mc.screen;
                if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, 0, notches)).isCanceled()) {
                    screen.mouseScrolled(x, y, 0, notches);
                }
            }
            case "type" -> {
                for (char c : arg.toCharArray()) {
                    Screen screen = mc.screen;
                    if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, c, 0)).isCanceled()) {
                        screen.charTyped(c, 0);
                    }
                }
            }
            case "tick" -> {
                // A tick lasts 50 ms, as in the game, and a frame is drawn after it.
                int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < n; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (mc.screen != null) mc.screen.tick();
                    // Only ClientTickEvent.Post is posted, whereas the game also posts
                    // ClientTickEvent.Pre before each tick.
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                    drawFrame(mc);
                }
            }
            case "frame" -> {
                Screen screen = drawFrame(mc);
                File file = new File(arg.isEmpty() ? "frame.png" : arg);
                ImageIO.write(mc.getMainRenderTarget().toImage(), "png", file);
                System.out.println("[launcher] frame saved to " + file + (screen == null ? "" : " (screen " + screen.getClass().getSimpleName() + ")"));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Moves the mouse to (x, y) in GUI units and presses the button: the raw event, then the open screen's.
     *  False when the raw event was cancelled (the game then stops there). */
    private static boolean press(Minecraft mc, double x, double y, int button) {
        moveMouse(mc, x, y);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, PRESS, 0)).isCanceled()) return false;
        Screen screen = mc.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
            screen.mouseClicked(x, y, button);
        }
        return true;
    }

    private static void release(Minecraft mc, double x, double y, int button) {
        moveMouse(mc, x, y);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, RELEASE, 0)).isCanceled()) return;
        Screen screen = mc.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)).isCanceled()) {
            screen.mouseReleased(x, y, button);
        }
    }

    private static void moveMouse(Minecraft mc, double x, double y) {
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.x = x * scale;
        mc.mouseHandler.y = y * scale;
    }

    /** Draws a frame into the main render target: the HUD first, then the open screen over it, as the game does. */
    private static Screen drawFrame(Minecraft mc) {
        double scale = mc.getWindow().getGuiScale();
        int mouseX = (int) (mc.mouseHandler.x / scale);
        int mouseY = (int) (mc.mouseHandler.y / scale);
        mc.getMainRenderTarget().clear(Minecraft.ON_OSX);
        GuiGraphics graphics = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
        // Only the Post events are posted here, with a fixed partial tick of 1, whereas the game
        // also posts RenderGuiEvent.Pre and ScreenEvent.Render.Pre and draws its own HUD layers.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, () -> 1.0f));
        Screen screen = mc.screen;
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0f));
        }
        graphics.flush();
        return mc.screen;
    }

    private static ModFile loadModFile() throws IOException {
        URL toml = Thread.currentThread().getContextClassLoader().getResource(MODS_TOML);
        if (toml == null) return null;
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String modId = tomlValue(text, "modId");
        String version = tomlValue(text, "version");
        String displayName = tomlValue(text, "displayName");
        // The mod's classes: the class folder holding this launcher (the build's output).
        Path root;
        try {
            // Mods are found only in the class folder or jar holding this launcher, whereas FML
            // finds mod files in the mods folder, among other places.
            root = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        ModFileScanData scan = new ModFileScanData();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (HOST_PACKAGES.stream().anyMatch(name::startsWith)) continue;
                scanClass(Files.readAllBytes(file), scan);
            }
        }
        return new ModFile(root, new ModInfo(modId, version, displayName), scan);
    }

    private static String tomlValue(String toml, String key) {
        // A regular expression takes the first quoted value of the key anywhere in the file, in
        // any table, where FML parses the TOML; a dependency's modId line placed before the mods
        // entry would be taken instead.
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : null;
    }

    private static void scanClass(byte[] bytes, ModFileScanData scan) {
        ClassReader reader = new ClassReader(bytes);
        Type type = Type.getObjectType(reader.getClassName());
        scan.getClasses().add(new ModFileScanData.ClassData(type));
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (SUBSCRIBER_ANNOTATION.equals(descriptor)) return subscriberVisitor(descriptor, type, scan);
                if (!MOD_ANNOTATION.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) {
                            scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(descriptor), type, String.valueOf(value)));
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Records an @EventBusSubscriber class (its mod id as the value) when it listens on the client. */
    private static AnnotationVisitor subscriberVisitor(String descriptor, Type type, ModFileScanData scan) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            String modId = "";
            boolean client = true;

            @Override
            public void visit(String name, Object value) {
                if ("modid".equals(name)) modId = String.valueOf(value);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                if (!"value".equals(name)) return null;
                client = false;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String n, String desc, String value) {
                        if ("CLIENT".equals(value)) client = true;
                    }
                };
            }

            @Override
            public void visitEnd() {
                if (client) scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(descriptor), type, modId));
            }
        };
    }

    /** Registers the mod's client @EventBusSubscriber classes on the game bus, as FML does after construction. */
    private static void registerSubscribers(ModFile mod) {
        for (ModFileScanData.AnnotationData a : mod.scan.getAnnotations()) {
            if (!a.annotationType().getDescriptor().equals(SUBSCRIBER_ANNOTATION) || !a.value().equals(mod.info.getModId())) continue;
            try {
                // Every subscriber goes on the game bus here, unlike FML, which puts classes
                // declared with bus = MOD on the mod's bus.
                NeoForge.EVENT_BUS.register(Class.forName(a.clazz().getClassName(), true, Thread.currentThread().getContextClassLoader()));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                System.out.println("[launcher] " + a.clazz().getClassName() + " failed to register: " + e);
            }
        }
    }

    /** Finds the @Mod class of the mod's id and constructs it with its mod bus, as FML does. */
    private static void constructMod(ModFile mod) {
        List<String> entries = new ArrayList<>();
        for (ModFileScanData.AnnotationData a : mod.scan.getAnnotations()) {
            if (a.annotationType().getDescriptor().equals(MOD_ANNOTATION) && a.value().equals(mod.info.getModId())) {
                entries.add(a.clazz().getClassName());
            }
        }
        if (entries.isEmpty()) {
            System.out.println("[launcher] no @Mod(\"" + mod.info.getModId() + "\") class among the mod's classes: nothing constructed");
            return;
        }
        mod.bus = BusBuilder.builder().build();
        for (String className : entries) {
            try {
                Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                // The first public constructor is used and only IEventBus and ModContainer
                // parameters are filled, whereas FML also accepts a Dist parameter.
                Constructor<?> ctor = cls.getConstructors()[0];
                Object[] params = new Object[ctor.getParameterCount()];
                for (int i = 0; i < params.length; i++) {
                    Class<?> p = ctor.getParameterTypes()[i];
                    if (p == IEventBus.class) params[i] = mod.bus;
                    else if (p == ModContainer.class) params[i] = new ModContainer(mod.info);
                    else throw new IllegalStateException("unsupported constructor parameter " + p.getName());
                }
                ctor.newInstance(params);
                System.out.println("[launcher] constructed " + className);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : e;
                // A failure is only printed and start-up goes on, whereas FML stops loading and
                // shows the error.
                System.out.println("[launcher] " + className + " failed to load: " + cause);
            }
        }
    }

    private record ModInfo(String getModId, String getVersion, String getDisplayName) implements IModInfo {
    }

    private static final class ModFile implements IModFileInfo, IModFile {
        final Path path;
        final ModInfo info;
        final ModFileScanData scan;
        IEventBus bus;

        ModFile(Path path, ModInfo info, ModFileScanData scan) {
            this.path = path;
            this.info = info;
            this.scan = scan;
        }

        @Override
        public List<IModInfo> getMods() {
            return List.of(info);
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            return path;
        }

        @Override
        public ModFileScanData getScanResult() {
            return scan;
        }
    }
}
