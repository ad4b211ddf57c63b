/*
 * Shared fixture for the root-motion tests. Loading the class starts the mod once and points the
 * manager's override opener at an in-memory map, so tests serve VMD bytes under generated
 * locations without files. It also builds VMD bytes with one bone, registers combos under unique
 * ids, gives entities a blade and drives ticks by setting level game time and posting post-tick
 * events. Ids come from one counter, so locations and combos never collide across tests in the
 * same run. Served entries and registered combos are never removed unless a test removes them
 * itself.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mods.flammpfeil.slashblade.SlashBlade;
import mods.flammpfeil.slashblade.capability.slashblade.BladeStateAccess;
import mods.flammpfeil.slashblade.capability.slashblade.ISlashBladeState;
import mods.flammpfeil.slashblade.item.ItemSlashBlade;
import mods.flammpfeil.slashblade.registry.ComboStateRegistry;
import mods.flammpfeil.slashblade.registry.combo.ComboState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** The host's part for the tests: starts the mod once, serves VMD bytes, makes combos, wields blades, ticks. */
final class TestHost {
    /** VMD bytes served through the manager's override opener. */
    static final Map<ResourceLocation, byte[]> SERVED = new ConcurrentHashMap<>();
    /** Bone "root" moving 16 VMD units forward over frames 0 to 30: 0.0625 blocks a frame. */
    static final byte[] DASH = vmd(0, 0, 0, 0, 30, 0, 0, -16);
    /**
     * Tolerance for comparing sampled and converted doubles.
     */
    static final double EPS = 1e-6;
    /**
     * One counter for both serve and combo, so every generated location and combo id is distinct.
     */
    private static int next;

    static {
        // Runs once per test run, so the applier listens before any test posts a tick.
        new SlashBlade();
        RootMotionManager.getInstance().setOverrideStreamOpener(loc -> {
            byte[] bytes = SERVED.get(loc);
            // Returning null for unknown locations lets the manager move on to mod files and the
            // class loader.
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        });
    }

    /** A VMD whose bone "root" has one key per (frame, x, y, z). */
    static byte[] vmd(float... keys) {
        // Fixed part is a 50-byte header plus a 4-byte key count. Each key is 15 name bytes, a
        // 4-byte frame, 12 bytes of position and 80 more bytes, 111 in all. Keys are taken four
        // floats at a time.
        ByteBuffer buf = ByteBuffer.allocate(54 + keys.length / 4 * 111).order(ByteOrder.LITTLE_ENDIAN);
        // Truncated or zero-padded to exactly 50 bytes.
        buf.put(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(StandardCharsets.US_ASCII), 50));
        buf.putInt(keys.length / 4);
        for (int i = 0; i < keys.length; i += 4) {
            // The name is padded to 15 bytes, and the frame is stored as an int, so any fraction
            // in the key is dropped.
            buf.put(Arrays.copyOf("root".getBytes(StandardCharsets.US_ASCII), 15)).putInt((int) keys[i]);
            buf.putFloat(keys[i + 1]).putFloat(keys[i + 2]).putFloat(keys[i + 3]);
            // The remaining 80 bytes of each key stay zero, as allocate leaves them.
            buf.position(buf.position() + 80);
        }
        return buf.array();
    }

    static ResourceLocation serve(byte[] bytes) {
        // A fresh location for each call, so the manager's cache never returns another test's
        // track for it.
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("test", "motion" + next++ + ".vmd");
        SERVED.put(loc, bytes);
        return loc;
    }

    /** Bone "root" of the VMD, all axes, scale 1, no gravity hold or yaw lock, the combo's own frames. */
    static RootMotionSettings settings(ResourceLocation vmd) {
        return new RootMotionSettings(vmd, "root", true, true, true, 1.0, false, false, null, null, null);
    }

    /** Like {@link #settings}, from the given start frame (or the combo's own), with or without a yaw lock. */
    static RootMotionSettings withFrames(ResourceLocation vmd, Double start, boolean lockYaw) {
        return new RootMotionSettings(vmd, "root", true, true, true, 1.0, false, lockYaw, start, null, null);
    }

    /** Registers a combo over frames 0 to endFrame at speed 1. */
    static ResourceLocation combo(RootMotionSettings settings, int endFrame, boolean loop) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("test", "combo" + next++);
        // The combo plays the same VMD its root motion samples, at speed 1.
        ComboStateRegistry.REGISTRY.put(id, new ComboState(id, settings.motionLoc(), 0, endFrame, 1.0F, loop, settings));
        return id;
    }

    static <T extends LivingEntity> T wielder(T entity) {
        // A new blade item and stack each time, so each entity gets its own blade state.
        entity.setMainHandItem(new ItemStack(new ItemSlashBlade()));
        return entity;
    }

    static ISlashBladeState state(LivingEntity entity) {
        // Throws if the main hand does not hold a blade.
        return BladeStateAccess.of(entity.getMainHandItem()).orElseThrow();
    }

    /** Sets each entity's level to the game time and posts its tick. */
    static void tickTo(long gameTime, LivingEntity... entities) {
        for (LivingEntity entity : entities) {
            // Entities that share a level set its time again for each one, which is harmless since
            // the value is the same.
            entity.level().setGameTime(gameTime);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    static void tickThrough(long lastGameTime, LivingEntity... entities) {
        // Starts at 1, so a combo started at time 0 runs lastGameTime ticks.
        for (long t = 1; t <= lastGameTime; t++) tickTo(t, entities);
    }
}
