/*
 * Checks each stage of root motion once, end to end. The stages are the started mod moving a mob,
 * loading a bone track from a mod's files, sampling and rotating a block delta, setting the client
 * frame window when a combo starts, moving a server mob tick by tick, and letting an event
 * listener override the move. Numbers come from DASH: 16 VMD units over 30 frames give 0.0625
 * blocks a frame, and one tick is 1.5 frames.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import static mods.flammpfeil.slashblade.registry.combo.motion.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import mods.flammpfeil.slashblade.event.RootMotionEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the mod's root motion. */
class RootMotionJobsTest {

    @Test
    void startedModMovesAMobInACombo() {
        LivingEntity mob = wielder(new LivingEntity(new Level(false)));
        state(mob).startCombo(mob, combo(settings(serve(DASH)), 30, false));
        tickThrough(2, mob);
        // Two ticks are 3 frames of forward motion, so Z is above 0.
        assertTrue(mob.position().z > 0);
    }

    @Test
    void loadsTheBoneTrackOfAVmdServedAsAModFile(@TempDir Path root) throws Exception {
        // The file sits under assets/<namespace>/<path>, which is where the manager looks inside a
        // mod's files.
        Path file = root.resolve("assets/served/motion/dash.vmd");
        Files.createDirectories(file.getParent());
        Files.write(file, DASH);
        // Registers a mod with id served whose file lookup resolves paths against the temporary
        // directory.
        ModList.of(Map.<String, IModFileInfo>of("served", () -> root::resolve));

        RootMotionTrack track = RootMotionManager.getInstance()
                .getTrack(ResourceLocation.fromNamespaceAndPath("served", "motion/dash.vmd"), "root");
        assertEquals(30f, track.getMaxVmdFrame());
        // sampleVmdPosition returns raw VMD units, so frame 30 gives DASH's -16 unconverted.
        assertEquals(-16, track.sampleVmdPosition(30, new Vector3d()).z, EPS);
    }

    @Test
    void samplesABlockDeltaTurnedByYaw() {
        ResourceLocation vmd = serve(DASH);
        // Frames 0 to 15 are half of DASH: -8 VMD units, which becomes 0.9375 blocks forward in
        // local space.
        Vec3 local = RootMotionManager.getInstance().getTrack(settings(vmd))
                .sampleLocalBlockDelta(0, 15, settings(vmd));
        // A yaw of 90 turns local forward into world negative X.
        Vec3 world = RootMotionTrack.rotateLocalToWorld(local, 90);
        assertEquals(0.9375, local.z, EPS);
        assertEquals(-0.9375, world.x, EPS);
        assertEquals(0, world.z, EPS);
    }

    @Test
    void startingAComboSetsTheClientFrameWindow() {
        Player player = wielder(new Player(new Level(true), true));
        state(player).startCombo(player, combo(withFrames(serve(DASH), 10.0, false), 30, false));

        Vector3d window = new Vector3d();
        assertTrue(RootMotionApplier.getInstance().getClientSampledFrameWindow(player, window));
        // Before any tick, all three components of the window hold the start frame, 10.
        assertEquals(new Vector3d(10, 10, 10), window);
        assertEquals(10, RootMotionApplier.getInstance().getClientVisualOriginFrame(player));
    }

    @Test
    void movesAServerMobByTheBoneEachTick() {
        LivingEntity mob = wielder(new LivingEntity(new Level(false)));
        state(mob).startCombo(mob, combo(settings(serve(DASH)), 30, false));
        tickThrough(10, mob);
        // 10 ticks are 15 frames of 0.0625 blocks.
        assertEquals(0.9375, mob.position().z, EPS);
        assertEquals(0, mob.position().x, EPS);
    }

    @Test
    void aListenersChangedDeltaIsWhatMoves() {
        LivingEntity mob = wielder(new LivingEntity(new Level(false)));
        NeoForge.EVENT_BUS.addListener(RootMotionEvent.class, event -> {
            // Replaces every step of this mob with one block along X, so two ticks give 2 and the
            // sampled Z motion is discarded.
            if (event.getEntity() == mob) event.setWorldDelta(new Vec3(1, 0, 0));
        });
        state(mob).startCombo(mob, combo(settings(serve(DASH)), 30, false));
        tickThrough(2, mob);
        assertEquals(2, mob.position().x, EPS);
        assertEquals(0, mob.position().z, EPS);
    }
}
