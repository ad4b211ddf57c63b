/*
 * Tests how RootMotionTrack samples and converts. Positions are interpolated in frame order and
 * held before the first key and after the last, and two keys on the same frame are split around
 * that frame. Block deltas drop switched-off axes, apply the scale and flip the sign of Z.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import static mods.flammpfeil.slashblade.registry.combo.motion.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class RootMotionTrackTest {

    double zAt(RootMotionTrack track, double frame) {
        return track.sampleVmdPosition(frame, new Vector3d()).z;
    }

    @Test
    void samplesKeysInFrameOrderHoldingTheEndsAndTakingTheLaterOfTwoKeysOnAFrame() {
        // Written out of order; frame 10 has two keys, -8 before -16.
        RootMotionTrack track = RootMotionManager.getInstance().getTrack(
                serve(vmd(20, 0, 0, -16, 10, 0, 0, -8, 4, 0, 0, 0, 10, 0, 0, -16)), "root");
        assertEquals(0, zAt(track, 0), EPS);
        assertEquals(-16, zAt(track, 99), EPS);
        // Frame 7 is halfway from frame 4 (0) toward the first key at frame 10 (-8), giving -4.
        assertEquals(-4, zAt(track, 7), EPS);
        // At frame 10 and after, the later key on that frame, -16, holds.
        assertEquals(-16, zAt(track, 10), EPS);
        assertEquals(-16, zAt(track, 15), EPS);
    }

    @Test
    void blockDeltaLeavesOffAxesScalesAndFlipsZ() {
        RootMotionSettings settings = new RootMotionSettings(
                serve(vmd(0, 0, 0, 0, 10, 8, 8, 8)), "root", false, true, true, 2.0, false, false, null, null, null);
        Vec3 delta = RootMotionManager.getInstance().getTrack(settings).sampleLocalBlockDelta(0, 10, settings);
        assertEquals(0, delta.x, EPS);
        // Y keeps its sign: 8 units at scale 2 is 1.875 blocks.
        assertEquals(1.875, delta.y, EPS);
        // Z is the same size with its sign flipped.
        assertEquals(-1.875, delta.z, EPS);
    }
}
