// Stand-in for the game's start (net.minecraft.client.main.Main) and the part of FML's loader it needs: it reads
// the mod's META-INF/neoforge.mods.toml, scans the mod's classes for the @Mod class, constructs it with a mod bus,
// posts the registration events, runs the resource reload, then reads lines from standard input.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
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
        }
        ReloadableResourceManager resources = (ReloadableResourceManager) minecraft.getResourceManager();
        if (mod != null && mod.bus != null) {
            mod.bus.post(new RegisterClientReloadListenersEvent(resources));
            mod.bus.post(new RegisterPayloadHandlersEvent());
            mod.bus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
        minecraft.reloadResourcePacks();
        System.out.println("[launcher] resources loaded; " + COMMANDS.getRoot().getChildren().size()
                + " commands registered; reading standard input");
        readInput(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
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
            } else {
                System.out.println("[launcher] unknown input: " + line);
            }
        }
        System.out.println("[launcher] end of input");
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
        // The mod's classes: the class folder holding this launcher (the build's output).
        Path root;
        try {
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
        return new ModFile(root, new ModInfo(modId, version), scan);
    }

    private static String tomlValue(String toml, String key) {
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

    /** Finds the @Mod class of the mod's id and constructs it with its mod bus, as FML does. */
    private static void constructMod(ModFile mod) {
        List<String> entries = new ArrayList<>();
        for (ModFileScanData.AnnotationData a : mod.scan.getAnnotations()) {
            if (a.value().equals(mod.info.getModId())) entries.add(a.clazz().getClassName());
        }
        if (entries.isEmpty()) {
            System.out.println("[launcher] no @Mod(\"" + mod.info.getModId() + "\") class among the mod's classes: nothing constructed");
            return;
        }
        mod.bus = BusBuilder.builder().build();
        for (String className : entries) {
            try {
                Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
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
                System.out.println("[launcher] " + className + " failed to load: " + cause);
            }
        }
    }

    private record ModInfo(String getModId, String getVersion) implements IModInfo {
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
