/*
 * Immutable description of one combo: the VMD it plays, its frame range, speed and looping, and
 * how it drives root motion. The root-motion settings are never null because a missing value
 * becomes RootMotionSettings.NONE, so callers can test hasActiveAxis without a null check. The
 * frame range here is the default window for root-motion sampling, and the settings' own start and
 * end frames override it when they are set.
 */
package mods.flammpfeil.slashblade.registry.combo;

import java.util.Objects;

import javax.annotation.Nullable;

import mods.flammpfeil.slashblade.registry.combo.motion.RootMotionSettings;

import net.minecraft.resources.ResourceLocation;

/** One combo a blade can play: a stretch of VMD frames at a speed, optionally looping. */
public class ComboState {
    private final ResourceLocation id;
    /**
     * The animation's VMD, which may differ from the VMD named in the root-motion settings.
     */
    private final ResourceLocation motionLoc;
    private final int startFrame;
    private final int endFrame;
    private final float speed;
    private final boolean loop;
    private final RootMotionSettings rootMotion;

    /** {@code rootMotion} may be {@code null} for a combo without root motion. */
    public ComboState(ResourceLocation id, ResourceLocation motionLoc, int startFrame, int endFrame,
                      float speed, boolean loop, @Nullable RootMotionSettings rootMotion) {
        this.id = id;
        this.motionLoc = motionLoc;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.speed = speed;
        this.loop = loop;
        // Replacing null here means getRootMotion always returns a value.
        this.rootMotion = Objects.requireNonNullElse(rootMotion, RootMotionSettings.NONE);
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceLocation getMotionLoc() {
        return motionLoc;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean getLoop() {
        return loop;
    }

    public RootMotionSettings getRootMotion() {
        return rootMotion;
    }
}
