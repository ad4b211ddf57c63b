/*
 * Global map from combo id to combo, shared by the mod and its add-ons. Loading the class always
 * registers NONE, and a later put with the same id replaces the earlier combo.
 */
package mods.flammpfeil.slashblade.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mods.flammpfeil.slashblade.SlashBlade;
import mods.flammpfeil.slashblade.registry.combo.ComboState;
import mods.flammpfeil.slashblade.registry.combo.motion.RootMotionManager;

import net.minecraft.resources.ResourceLocation;

/** The combos by id, where the mod and its add-ons put theirs. */
public class ComboStateRegistry {
    /**
     * A concurrent map, so registering while ticks read it is allowed, but null ids or combos are
     * rejected.
     */
    public static final Map<ResourceLocation, ComboState> REGISTRY = new ConcurrentHashMap<>();

    /** The idle state of a blade: no combo, no root motion. */
    public static final ComboState NONE = new ComboState(
            SlashBlade.prefix("none"), RootMotionManager.DEFAULT_PLAYER_MOTION, 0, 1, 1.0F, false, null);

    static {
        REGISTRY.put(NONE.getId(), NONE);
    }
}
