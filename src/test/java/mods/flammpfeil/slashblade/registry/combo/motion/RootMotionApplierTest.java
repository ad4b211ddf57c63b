/*
 * Tests RootMotionApplier as it runs off tick events. The cases cover sample-frame clamping and
 * wrapping, continuing versus fresh sub-combos, which entities on which side are moved,
 * once-per-tick movement, loop crossing, step clamping, the gravity hold and event cancelling.
 * Every case uses TestHost, so the mod is started once and VMD bytes come from memory. Expected
 * positions follow from DASH moving 0.0625 blocks a frame and one tick being 1.5 frames. Each
 * entity gets a fresh level and a fresh blade, so tests share only the registry, the manager cache
 * and bus listeners.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import static mods.flammpfeil.slashblade.registry.combo.motion.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import mods.flammpfeil.slashblade.event.RootMotionEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class RootMotionApplierTest {
    final RootMotionApplier applier = RootMotionApplier.getInstance();

    /**
     * A blade-holding mob on a server level whose combo runs over frames 0 to endFrame.
     */
    LivingEntity startedMob(RootMotionSettings settings, int endFrame, boolean loop) {
        LivingEntity mob = wielder(new LivingEntity(new Level(false)));
        state(mob).startCombo(mob, combo(settings, endFrame, loop));
        return mob;
    }

    RootMotionSettings holdingAgainstGravity(ResourceLocation vmd) {
        // All axes at scale 1 with the airborne gravity hold turned on.
        return new RootMotionSettings(vmd, "root", true, true, true, 1.0, true, false, null, null, null);
    }

    @Test
    void sampleFrameWrapsALoopAndClampsTheRest() {
        // 30 ticks are 45 frames.
        assertEquals(5, RootMotionApplier.resolveSampleFrame(0, 20, 30, 30, true), EPS);
        // Without looping, the same 45 frames stop at the clip's end frame, 20.
        assertEquals(20, RootMotionApplier.resolveSampleFrame(0, 20, 30, 30, false), EPS);
        assertEquals(25, RootMotionApplier.resolveSampleFrame(10, 20, 25, 30, false), EPS);
        // A negative tick count clamps to the start frame rather than sampling before it.
        assertEquals(0, RootMotionApplier.resolveSampleFrame(0, 20, 30, -3, false), EPS);
    }

    @Test
    void continuousSubStateKeepsOriginAndYawAndAFreshOneDoesNot() {
        ResourceLocation vmd = serve(DASH);
        Player player = wielder(new Player(new Level(true), true));
        state(player).startCombo(player, combo(withFrames(vmd, null, true), 30, false));
        // Four ticks are 6 frames, so the player is 0.375 blocks along Z with yaw 0.
        tickThrough(4, player);

        // Sampled up to frame 6; a sub-state starting there continues the clip.
        player.setYRot(90);
        // The new combo starts exactly where sampling stopped, so it continues the session: the
        // visual origin stays 0, and the yaw locked at the first start wins over the new 90.
        state(player).startCombo(player, combo(withFrames(vmd, 6.0, true), 30, false));
        assertEquals(0, applier.getClientVisualOriginFrame(player), EPS);
        tickTo(5, player);
        // One more tick is 1.5 frames, or 0.09375 blocks, added along the old facing Z.
        assertEquals(0.375 + 0.09375, player.position().z, EPS);
        assertEquals(0, player.position().x, EPS);

        // Frame 20 does not follow on from frame 7.5, so a new session begins with origin 20 and
        // yaw 90 captured.
        state(player).startCombo(player, combo(withFrames(vmd, 20.0, true), 30, false));
        assertEquals(20, applier.getClientVisualOriginFrame(player), EPS);
        tickTo(6, player);
        // At yaw 90 a forward step of 0.09375 blocks lands on negative X.
        assertEquals(-0.09375, player.position().x, EPS);
    }

    @Test
    void comboWithoutRootMotionDropsTheSession() {
        Player player = wielder(new Player(new Level(true), true));
        state(player).startCombo(player, combo(settings(serve(DASH)), 30, false));
        state(player).startCombo(player, combo(RootMotionSettings.NONE, 30, false));
        // NaN is what the applier reports when an entity has no active session.
        assertTrue(Double.isNaN(applier.getClientVisualOriginFrame(player)));
    }

    @Test
    void onlyTheLocalPlayerOnItsClientAndMobsOnTheServerMove() {
        ResourceLocation id = combo(holdingAgainstGravity(serve(DASH)), 30, false);
        Player local = wielder(new Player(new Level(true), true));
        Player remote = wielder(new Player(new Level(true), false));
        Player serverPlayer = wielder(new Player(new Level(false), false));
        LivingEntity clientMob = wielder(new LivingEntity(new Level(true)));
        LivingEntity serverMob = wielder(new LivingEntity(new Level(false)));
        LivingEntity[] all = {local, remote, serverPlayer, clientMob, serverMob};
        for (LivingEntity entity : all) state(entity).startCombo(entity, id);
        serverPlayer.fallDistance = 3;

        // Two ticks are 3 frames, or 0.1875 blocks.
        tickThrough(2, all);
        assertEquals(0.1875, local.position().z, EPS);
        assertEquals(0.1875, serverMob.position().z, EPS);
        // A non-local player on the client is left where it is.
        assertEquals(0, remote.position().z);
        assertEquals(0, serverPlayer.position().z);
        // The server copy of a player is not moved, but with the gravity hold on its fall distance
        // is still cleared.
        assertEquals(0, serverPlayer.fallDistance);
        // Mobs only move on the server, so the client copy stays put.
        assertEquals(0, clientMob.position().z);
    }

    @Test
    void passengersAndSleepersAreNotMoved() {
        ResourceLocation id = combo(settings(serve(DASH)), 30, false);
        LivingEntity passenger = wielder(new LivingEntity(new Level(false)) {
            @Override
            public boolean isPassenger() {
                return true;
            }
        });
        LivingEntity sleeper = wielder(new LivingEntity(new Level(false)) {
            @Override
            public boolean isSleeping() {
                return true;
            }
        });
        state(passenger).startCombo(passenger, id);
        state(sleeper).startCombo(sleeper, id);
        tickThrough(3, passenger, sleeper);
        assertEquals(0, passenger.position().z);
        assertEquals(0, sleeper.position().z);
    }

    @Test
    void movesOncePerGameTick() {
        LivingEntity mob = startedMob(settings(serve(DASH)), 30, false);
        tickTo(1, mob);
        // A second post at the same game time adds nothing: one tick is 1.5 frames, or 0.09375
        // blocks.
        tickTo(1, mob);
        assertEquals(0.09375, mob.position().z, EPS);
    }

    @Test
    void crossingALoopAddsTheWholeClip() {
        LivingEntity mob = startedMob(settings(serve(DASH)), 20, true);
        // 14 ticks are 21 frames: once round the 20-frame clip and one frame on.
        tickThrough(14, mob);
        // The loop adds the full 20-frame clip, 1.25 blocks, plus one frame, for 1.3125 blocks.
        assertEquals(21 * 0.0625, mob.position().z, EPS);
    }

    @Test
    void aStepIsClampedToEightBlocks() {
        // One tick samples up to frame 1.5, past the last key, so the delta is the whole 1000-unit
        // jump.
        LivingEntity mob = startedMob(settings(serve(vmd(0, 0, 0, 0, 1, 0, 0, -1000))), 30, false);
        tickTo(1, mob);
        // The step is cut down to MAX_STEP_BLOCKS along the movement.
        assertEquals(RootMotionApplier.MAX_STEP_BLOCKS, mob.position().z, EPS);
    }

    @Test
    void airborneEntitiesAreHeldAgainstGravityUnlessRootMotionGoesDown() {
        // Both clips end at frame 30; the first has no movement and the second sinks 16 units.
        LivingEntity still = startedMob(holdingAgainstGravity(serve(vmd(0, 0, 0, 0, 30, 0, 0, 0))), 30, false);
        LivingEntity sinking = startedMob(holdingAgainstGravity(serve(vmd(0, 0, 0, 0, 30, 0, -16, 0))), 30, false);
        for (LivingEntity mob : new LivingEntity[]{still, sinking}) {
            mob.setOnGround(false);
            mob.setDeltaMovement(0, -0.5, 0);
            mob.fallDistance = 2;
        }
        tickTo(1, still, sinking);
        // A root motion that does not go down zeroes downward velocity and clears fall distance.
        assertEquals(0, still.getDeltaMovement().y);
        assertEquals(0, still.fallDistance);
        // A downward root motion leaves gravity's velocity alone but still moves 1.5 frames down,
        // and fall distance is still cleared.
        assertEquals(-0.5, sinking.getDeltaMovement().y);
        assertEquals(-0.09375, sinking.position().y, EPS);
        assertEquals(0, sinking.fallDistance);
    }

    @Test
    void aCancelledRootMotionEventMovesNothing() {
        LivingEntity mob = wielder(new LivingEntity(new Level(false)));
        // The listener stays on the bus after the test, so it compares against this mob to avoid
        // touching other tests.
        NeoForge.EVENT_BUS.addListener(RootMotionEvent.class, event -> event.setCanceled(event.getEntity() == mob));
        state(mob).startCombo(mob, combo(settings(serve(DASH)), 30, false));
        tickThrough(3, mob);
        assertEquals(0, mob.position().z);
    }
}
