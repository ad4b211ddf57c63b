/*
 * Runs one root-motion combo outside a game and prints where it moves two entities. It serves a
 * VMD file from disk under one fixed location and starts the mod so that the applier listens on
 * the event bus. It registers a combo whose root motion follows the bone named on the command
 * line, then puts a blade in the hand of a mob on a server level and of the local player on a
 * client level. Each of 24 ticks sets both levels' game time, posts a post-tick event for each
 * entity and prints both positions. The opener must be installed before any track is loaded, and
 * the mod must be started before the first tick is posted.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mods.flammpfeil.slashblade.SlashBlade;
import mods.flammpfeil.slashblade.capability.slashblade.BladeStateAccess;
import mods.flammpfeil.slashblade.item.ItemSlashBlade;
import mods.flammpfeil.slashblade.registry.ComboStateRegistry;
import mods.flammpfeil.slashblade.registry.combo.ComboState;
import mods.flammpfeil.slashblade.registry.combo.motion.RootMotionManager;
import mods.flammpfeil.slashblade.registry.combo.motion.RootMotionSettings;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Does the host's part: starts the mod, plays one combo that takes its root motion from the given
 * bone of the given VMD, and ticks a mob on a server level and the local player on a client level.
 * Usage: RootMotionExample <file.vmd> <bone>
 */
public class RootMotionExample {
    public static void main(String[] args) {
        Path file = Path.of(args[0]);
        ResourceLocation motion = ResourceLocation.fromNamespaceAndPath("example", "motion.vmd");
        // Only the example location is answered from the file. Any other location gets null, so
        // the manager goes on to its other sources.
        RootMotionManager.getInstance().setOverrideStreamOpener(loc -> {
            try {
                return loc.equals(motion) ? Files.newInputStream(file) : null;
            } catch (IOException e) {
                // A file that cannot be opened is reported as absent, and the track then loads as
                // empty.
                return null;
            }
        });

        // The constructor hooks the applier onto the bus, so it has to run before the first tick
        // event or nothing would move.
        new SlashBlade();

        ResourceLocation comboId = ResourceLocation.fromNamespaceAndPath("example", "dash");
        // Takes the bone from the second argument and applies all three axes at scale 1. There is
        // no gravity hold and no yaw lock, and the combo's own frames are used.
        RootMotionSettings settings =
                new RootMotionSettings(motion, args[1], true, true, true, 1.0, false, false, null, null, null);
        // The combo covers frames 0 to 30 at speed 1 without looping, so root motion stops
        // advancing once the clip's end is reached.
        ComboStateRegistry.REGISTRY.put(comboId, new ComboState(comboId, motion, 0, 30, 1.0F, false, settings));

        Level server = new Level(false);
        Level client = new Level(true);
        LivingEntity mob = new LivingEntity(server);
        Player player = new Player(client, true);
        for (LivingEntity entity : new LivingEntity[]{mob, player}) {
            ItemStack blade = new ItemStack(new ItemSlashBlade());
            entity.setMainHandItem(blade);
            // Each combo starts at its level's current game time, which is what later ticks are
            // counted from.
            BladeStateAccess.of(blade).orElseThrow().startCombo(entity, comboId);
        }

        // Twenty-four ticks are 36 VMD frames, which runs past the 30-frame end, so the last few
        // lines show the entities holding still.
        for (long tick = 1; tick <= 24; tick++) {
            server.setGameTime(tick);
            client.setGameTime(tick);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(mob));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
            Vec3 m = mob.position();
            Vec3 p = player.position();
            System.out.printf("tick %2d  mob (%.3f, %.3f, %.3f)  player (%.3f, %.3f, %.3f)%n",
                    tick, m.x, m.y, m.z, p.x, p.y, p.z);
        }
    }
}
