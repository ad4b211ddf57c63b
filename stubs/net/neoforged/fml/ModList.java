// Stand-in for the NeoForge loader's ModList: the loaded mod files by mod id. get() is null until the host
// makes the list with of().
package net.neoforged.fml;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    @Nullable
    private static ModList instance;

    private final Map<String, IModFileInfo> filesByModId;

    private ModList(Map<String, IModFileInfo> filesByModId) {
        this.filesByModId = filesByModId;
    }

    /** Made by the host once it has located the mod files; keys are mod ids, in load order. */
    public static ModList of(Map<String, IModFileInfo> filesByModId) {
        instance = new ModList(filesByModId);
        return instance;
    }

    @Nullable
    public static ModList get() {
        return instance;
    }

    @Nullable
    public IModFileInfo getModFileById(String modId) {
        return filesByModId.get(modId);
    }

    public List<IModFileInfo> getModFiles() {
        return List.copyOf(filesByModId.values());
    }
}
