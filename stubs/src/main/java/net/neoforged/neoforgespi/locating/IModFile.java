// Stand-in for NeoForge's IModFile: a mod file on disk and what scanning it found.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.ModFileScanData;

public interface IModFile {
    Path getFilePath();

    ModFileScanData getScanResult();
}
