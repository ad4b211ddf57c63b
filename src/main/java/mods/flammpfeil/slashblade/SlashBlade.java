/*
 * Mod entry point: constructing it registers the root-motion applier on the event bus, and the mod
 * id is shared by the logger and by every location made through prefix.
 */
package mods.flammpfeil.slashblade;

import mods.flammpfeil.slashblade.registry.combo.motion.RootMotionApplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. The loader constructs it once; the constructor
 * hooks the root-motion applier onto the game event bus.
 */
@Mod(SlashBlade.MODID)
public class SlashBlade {
    public static final String MODID = "slashblade";

    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public SlashBlade() {
        // Until this runs, tick events reach no root-motion listener and no entity is moved.
        RootMotionApplier.getInstance().register();
    }

    /** The location of a path in the mod's namespace. */
    public static ResourceLocation prefix(String path) {
        // For example, prefix("none") gives the id of ComboStateRegistry.NONE.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
