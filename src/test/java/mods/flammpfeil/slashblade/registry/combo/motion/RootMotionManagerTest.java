/*
 * Tests how RootMotionManager finds, parses and caches VMD tracks. The source order is the
 * override opener first, then the mod whose id matches the namespace, then any mod, then the class
 * loader. Missing files, missing bones and malformed bytes all give the shared empty track. A
 * parsed track stays cached until reload, so a test that changes sources must reload before
 * reading again. One test swaps the default motion and puts it back in a finally block, because
 * the manager is shared.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import static mods.flammpfeil.slashblade.registry.combo.motion.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RootMotionManagerTest {
    final RootMotionManager manager = RootMotionManager.getInstance();

    @Test
    void resolvesOverrideThenNamespaceModThenAnyModThenClassLoader(@TempDir Path tmp) throws Exception {
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("ns", "order.vmd");
        Path own = tmp.resolve("own/assets/ns/order.vmd");
        Path other = tmp.resolve("other/assets/ns/order.vmd");
        Files.createDirectories(own.getParent());
        Files.createDirectories(other.getParent());
        Files.write(own, vmd(0, 0, 0, 0, 10, 0, 0, 0));
        // The two copies differ in their last frame (10 and 20), so getMaxVmdFrame shows which
        // source was read.
        Files.write(other, vmd(0, 0, 0, 0, 20, 0, 0, 0));
        // Insertion order puts other first, so finding ns's copy shows that the namespace match
        // wins over iteration order.
        Map<String, IModFileInfo> files = new LinkedHashMap<>();
        files.put("other", () -> tmp.resolve("other")::resolve);
        files.put("ns", () -> tmp.resolve("own")::resolve);
        ModList.of(files);

        SERVED.put(loc, vmd(0, 0, 0, 0, 5, 0, 0, 0));
        // The override source gives frame 5 and comes before both mods.
        manager.reload();
        assertEquals(5f, manager.getTrack(loc, "root").getMaxVmdFrame());
        SERVED.remove(loc);
        manager.reload();
        // Without an override, the mod whose id matches the namespace wins, giving 10.
        assertEquals(10f, manager.getTrack(loc, "root").getMaxVmdFrame());
        Files.delete(own);
        manager.reload();
        // With ns's file gone, any mod that has the path is used, giving 20.
        assertEquals(20f, manager.getTrack(loc, "root").getMaxVmdFrame());
        // The default motion comes from the class loader, since no override or mod file supplies
        // it.
        try (var stream = manager.openAssetStream(RootMotionManager.DEFAULT_PLAYER_MOTION)) {
            assertNotNull(stream);
        }
    }

    @Test
    void settingsWithoutMotionUseTheDefaultVmd() {
        // Overrides the default motion with DASH so that the null motion location can be seen to
        // read it, as a last frame of 30.
        SERVED.put(RootMotionManager.DEFAULT_PLAYER_MOTION, DASH);
        manager.reload();
        try {
            RootMotionSettings noMotion = new RootMotionSettings(
                    null, "root", true, true, true, 1.0, false, false, null, null, null);
            assertEquals(30f, manager.getTrack(noMotion).getMaxVmdFrame());
        } finally {
            // Removes the override and reloads, so later tests see the class-loader default again.
            SERVED.remove(RootMotionManager.DEFAULT_PLAYER_MOTION);
            manager.reload();
        }
    }

    @Test
    void missingFileOrBoneAndMalformedFileGiveEmpty() {
        assertSame(RootMotionTrack.EMPTY,
                manager.getTrack(ResourceLocation.fromNamespaceAndPath("test", "absent.vmd"), "root"));
        assertSame(RootMotionTrack.EMPTY, manager.getTrack(serve(DASH), "absent"));
        // Bytes without a valid header give the empty track.
        assertSame(RootMotionTrack.EMPTY, manager.getTrack(serve("this is not a vocaloid motion file".getBytes()), "root"));
        // A well-formed file with zero keys gives an empty track, which need not be the shared
        // instance.
        assertTrue(manager.getTrack(serve(vmd()), "root").isEmpty());
    }

    @Test
    void parsedFileStaysCachedUntilReload() {
        ResourceLocation loc = serve(DASH);
        RootMotionTrack first = manager.getTrack(loc, "root");
        // Changing the served bytes does not affect the cached track until reload.
        SERVED.put(loc, vmd(0, 0, 0, 0, 60, 0, 0, 0));
        assertSame(first, manager.getTrack(loc, "root"));
        manager.reload();
        assertEquals(60f, manager.getTrack(loc, "root").getMaxVmdFrame());
    }
}
