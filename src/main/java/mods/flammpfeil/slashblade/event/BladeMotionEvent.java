/*
 * Immutable notice that an entity's blade started a combo, carrying the combo id and the game time
 * of the start. SlashBladeState.startCombo posts it once per start.
 */
package mods.flammpfeil.slashblade.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted when a blade starts a combo. */
public class BladeMotionEvent extends Event {
    private final LivingEntity entity;
    private final ResourceLocation combo;
    /**
     * The level's game time at the start, the same value the state stores as its last action time.
     */
    private final long actionTime;

    public BladeMotionEvent(LivingEntity entity, ResourceLocation combo, long actionTime) {
        this.entity = entity;
        this.combo = combo;
        this.actionTime = actionTime;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ResourceLocation getCombo() {
        return combo;
    }

    public long getActionTime() {
        return actionTime;
    }
}
