package mods.flammpfeil.slashblade.capability.slashblade;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The combo progress that a blade stack carries. */
public interface ISlashBladeState {
    /** Game time at which the current combo was started. */
    long getLastActionTime();

    /**
     * Ticks since the last action, paired with the current combo id
     * ({@code ComboStateRegistry.NONE}'s when no combo was started).
     */
    Map.Entry<Integer, ResourceLocation> peekCurrentComboStateTicks(LivingEntity entity);

    /** Start the combo now and post a {@code BladeMotionEvent} for it. */
    void startCombo(LivingEntity entity, ResourceLocation combo);
}
