/*
 * Holds one blade's combo progress as a combo id plus the game time it began; elapsed ticks are
 * always derived from the entity's level time, so nothing has to be updated each tick.
 */
package mods.flammpfeil.slashblade.capability.slashblade;

import java.util.Map;

import mods.flammpfeil.slashblade.event.BladeMotionEvent;
import mods.flammpfeil.slashblade.registry.ComboStateRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

public class SlashBladeState implements ISlashBladeState {
    /**
     * Starts as the idle combo, so a new blade reports NONE's id before any combo has been
     * started.
     */
    private ResourceLocation comboSeq = ComboStateRegistry.NONE.getId();
    private long lastActionTime;

    @Override
    public long getLastActionTime() {
        return lastActionTime;
    }

    @Override
    public Map.Entry<Integer, ResourceLocation> peekCurrentComboStateTicks(LivingEntity entity) {
        // For example, a combo started at game time 4 reads 1 tick at time 5. If the level's time
        // moves back before the start, the count goes negative.
        return Map.entry((int) (entity.level().getGameTime() - lastActionTime), comboSeq);
    }

    @Override
    public void startCombo(LivingEntity entity, ResourceLocation combo) {
        // Both fields are set before the event is posted, so listeners that read this state
        // already see the new combo and its start time.
        comboSeq = combo;
        lastActionTime = entity.level().getGameTime();
        NeoForge.EVENT_BUS.post(new BladeMotionEvent(entity, combo, lastActionTime));
    }
}
