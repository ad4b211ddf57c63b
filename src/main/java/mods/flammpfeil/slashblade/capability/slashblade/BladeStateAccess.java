/*
 * Gives each blade stack its own lazily made combo state, kept in a weak map so that the state
 * disappears once nothing else refers to the stack.
 */
package mods.flammpfeil.slashblade.capability.slashblade;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import mods.flammpfeil.slashblade.item.ItemSlashBlade;

import net.minecraft.world.item.ItemStack;

/** Hands out the blade state of a stack. */
public class BladeStateAccess {
    /** One state per blade stack, made on first access and dropped with the stack. */
    private static final Map<ItemStack, ISlashBladeState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The stack's blade state, or empty when the stack is not a blade. */
    public static Optional<ISlashBladeState> of(ItemStack stack) {
        // Nothing is stored for a stack that is not a blade.
        if (!(stack.getItem() instanceof ItemSlashBlade)) return Optional.empty();
        // The synchronized wrapper runs computeIfAbsent under its lock, so two threads asking at
        // once still share one state.
        return Optional.of(STATES.computeIfAbsent(stack, k -> new SlashBladeState()));
    }
}
