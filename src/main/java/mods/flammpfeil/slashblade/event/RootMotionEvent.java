/*
 * Carries one pending root-motion step to bus listeners before it is applied. Everything about the
 * step is fixed except the world delta, which listeners may replace. The tests show that the
 * replaced delta is the one the entity moves by, and that cancelling moves nothing that tick. The
 * stack, state, combo id and combo let a listener single out particular blades or combos without
 * looking them up again.
 */
package mods.flammpfeil.slashblade.event;

import mods.flammpfeil.slashblade.capability.slashblade.ISlashBladeState;
import mods.flammpfeil.slashblade.registry.combo.ComboState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted before root motion moves an entity. Listeners may replace the world
 * delta or cancel the move.
 */
public class RootMotionEvent extends Event implements ICancellableEvent {
    private final ItemStack stack;
    private final ISlashBladeState state;
    private final LivingEntity entity;
    private final ResourceLocation comboId;
    private final ComboState combo;
    /**
     * The tick count supplied by whoever posts the event, stored as given.
     */
    private final int animTicks;
    /**
     * Not final, because setWorldDelta may swap it before the move is made.
     */
    private Vec3 worldDelta;

    public RootMotionEvent(ItemStack stack, ISlashBladeState state, LivingEntity entity,
                           ResourceLocation comboId, ComboState combo, int animTicks, Vec3 worldDelta) {
        this.stack = stack;
        this.state = state;
        this.entity = entity;
        this.comboId = comboId;
        this.combo = combo;
        this.animTicks = animTicks;
        this.worldDelta = worldDelta;
    }

    public ItemStack getStack() {
        return stack;
    }

    public ISlashBladeState getState() {
        return state;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ResourceLocation getComboId() {
        return comboId;
    }

    public ComboState getCombo() {
        return combo;
    }

    public int getAnimTicks() {
        return animTicks;
    }

    public Vec3 getWorldDelta() {
        return worldDelta;
    }

    /**
     * A listener posted later on the bus sees the value set here and can override it again.
     */
    public void setWorldDelta(Vec3 worldDelta) {
        this.worldDelta = worldDelta;
    }
}
