/*
 * Record describing which bone of which VMD drives root motion, on which axes and at what scale.
 * The nullable frames fall back to values the caller passes in. For example, a start frame of 6.0
 * is used as it is, while null takes the combo's own start frame. NONE applies no axis, so
 * hasActiveAxis is false for combos created without root-motion settings. In the tests, a Z value
 * taken from the VMD comes out with its sign flipped in blocks, while X and Y keep their signs.
 * Axes that are switched off come out as 0.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * How a combo moves its entity by the root bone of a VMD.
 *
 * @param motionLoc           VMD to sample; {@code null} uses {@link RootMotionManager#DEFAULT_PLAYER_MOTION}
 * @param boneName            bone whose position track is sampled
 * @param scale               multiplier on the VMD-to-block conversion
 * @param airborneZeroGravity hold an airborne entity against gravity while Y is applied
 * @param lockInitialYaw      keep the yaw captured when the combo was entered
 * @param startFrame          VMD frame where sampling starts; {@code null} uses the combo's own
 * @param endFrame            VMD frame where sampling ends; {@code null} uses the combo's own
 * @param visualOriginFrame   VMD frame used as the visual origin; {@code null} uses the frame given
 */
public record RootMotionSettings(
        @Nullable ResourceLocation motionLoc,
        String boneName,
        boolean applyX,
        boolean applyY,
        boolean applyZ,
        double scale,
        boolean airborneZeroGravity,
        boolean lockInitialYaw,
        @Nullable Double startFrame,
        @Nullable Double endFrame,
        @Nullable Double visualOriginFrame) {

    /** No root motion: no axis is applied. */
    public static final RootMotionSettings NONE =
            new RootMotionSettings(null, "", false, false, false, 1.0, false, false, null, null, null);

    public boolean hasActiveAxis() {
        // False only when all three axes are off, as in NONE.
        return applyX || applyY || applyZ;
    }

    public double resolveStartFrame(double comboStartFrame) {
        // The boxed Double is unboxed here, so only the non-null branch reads it.
        return startFrame != null ? startFrame : comboStartFrame;
    }

    public double resolveEndFrame(double comboEndFrame) {
        return endFrame != null ? endFrame : comboEndFrame;
    }

    /**
     * The fallback is whatever the caller chooses, for example the frame a combo starts sampling
     * from.
     */
    public double resolveVisualOriginFrame(double fallbackFrame) {
        return visualOriginFrame != null ? visualOriginFrame : fallbackFrame;
    }
}
