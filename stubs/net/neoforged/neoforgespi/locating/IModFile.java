// Stand-in for the NeoForge loader's IModFile: one mod file, rooted at a folder.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside this mod file, whether it exists or not. */
    Path findResource(String path);
}
