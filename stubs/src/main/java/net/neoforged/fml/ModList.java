// Stand-in for FML's ModList: the loaded mod files and their mods, as the launcher found them.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModFileInfo> files = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** The loader adds each mod file it found. */
    public void addModFile(IModFileInfo file) {
        files.add(file);
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (IModFileInfo file : files) mods.addAll(file.getMods());
        return mods;
    }

    public IModFileInfo getModFileById(String modId) {
        for (IModFileInfo file : files) {
            for (IModInfo mod : file.getMods()) {
                if (mod.getModId().equals(modId)) return file;
            }
        }
        return null;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        // The game hands back the one container it built for the mod, while this stub builds a new
        // ModContainer on every call.
        return getMods().stream().filter(m -> m.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }
}
