package mods.flammpfeil.slashblade.registry.combo.motion;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mods.flammpfeil.slashblade.capability.slashblade.BladeStateAccess;
import mods.flammpfeil.slashblade.capability.slashblade.ISlashBladeState;
import mods.flammpfeil.slashblade.event.BladeMotionEvent;
import mods.flammpfeil.slashblade.event.RootMotionEvent;
import mods.flammpfeil.slashblade.item.ItemSlashBlade;
import mods.flammpfeil.slashblade.registry.ComboStateRegistry;
import mods.flammpfeil.slashblade.registry.combo.ComboState;
import mods.flammpfeil.slashblade.util.TimeValueHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3d;

/**
 * Per-combo root-motion mover. Each entity tick the combo's VMD track is
 * sampled between the previous and the current frame, the resulting bone
 * delta is rotated by the entity's yaw and applied via {@link LivingEntity#move}.
 *
 * <p>The local player is moved on the client; other entities are moved on the
 * server. Session state is keyed by {@link LivingEntity} in a {@link WeakHashMap}
 * so unloaded entities evict themselves.
 */
public class RootMotionApplier {

    /**
     * The holder class creates the single instance lazily, on the first getInstance call, through
     * JVM class initialisation.
     */
    private static final class SingletonHolder {
        private static final RootMotionApplier INSTANCE = new RootMotionApplier();
    }

    public static RootMotionApplier getInstance() {
        return RootMotionApplier.SingletonHolder.INSTANCE;
    }

    /** Cap on a single tick's displacement magnitude (blocks). */
    public static final double MAX_STEP_BLOCKS = 8.0;

    /** Per-entity progress tracking. */
    protected static final class SessionState {
        /** Combo currently bound to this session. Detects combo switches. */
        @Nullable
        protected ResourceLocation comboId;
        /** VMD location this session is sampling from. */
        @Nullable
        protected ResourceLocation trackKeyLoc;
        /** Last seen {@link ISlashBladeState#getLastActionTime()}. */
        protected long actionTime = Long.MIN_VALUE;
        /** VMD frame used as the visual origin; carried across continuous sub-states. */
        protected double visualOriginFrame = Double.NaN;
        /** VMD frame sampled before {@link #lastSampledFrame}. */
        protected double prevSampledFrame = Double.NaN;
        /** VMD frame applied at {@link #lastAppliedGameTime}; anchor for the next displacement. */
        protected double lastSampledFrame = Double.NaN;
        /** Unclamped frame progress of the combo clock, used to count loop cycles. */
        protected double lastRawFrame = Double.NaN;
        /** {@code actionTime} paired with {@link #lastRawFrame}. */
        protected long rawActionTime = Long.MIN_VALUE;
        /** Yaw captured on a fresh entry; used when the settings lock the initial yaw. */
        protected float lockedYaw = 0.0F;
        /** Game time of the last applied movement; dedupes repeated ticks. */
        protected long lastAppliedGameTime = Long.MIN_VALUE;
    }

    /**
     * Per-entity progress. Client and server sides keep independent maps.
     */
    protected final Map<LivingEntity, SessionState> clientSessions =
            new WeakHashMap<>();
    /**
     * Client and server can run in one process. Separate maps stop one side's sampling from
     * overwriting the other side's anchors for the same entity.
     */
    protected final Map<LivingEntity, SessionState> serverSessions =
            new WeakHashMap<>();

    protected RootMotionApplier() {}

    /** Register the event handlers of this instance. */
    public void register() {
        NeoForge.EVENT_BUS.register(this);
    }

    protected Map<LivingEntity, SessionState> getSessionMap(LivingEntity entity) {
        return entity.level().isClientSide() ? clientSessions : serverSessions;
    }

    /**
     * {@code true} when {@code newTrackKey} matches the session's track, the
     * init frame lies past the visual origin, and it stays within
     * {@code maxStepFrames} of the last or the previous sampled frame.
     */
    protected static boolean isContinuousSubState(
            SessionState session, ResourceLocation newTrackKey,
            double initFrame, double maxStepFrames) {
        // A fresh session has NaN anchors, so it is never treated as continuous.
        if (!Objects.equals(session.trackKeyLoc, newTrackKey)
                || Double.isNaN(session.lastSampledFrame)
                || Double.isNaN(session.visualOriginFrame)) return false;
        // An init frame at or before the origin, within 1e-4, means the clip restarted rather than
        // continued.
        if (initFrame <= session.visualOriginFrame + 1e-4) return false;
        // Also accept a match with the previous sample. The tick may already have advanced one
        // step past the point where the new sub-state begins.
        if (Math.abs(initFrame - session.lastSampledFrame) <= maxStepFrames) return true;
        return !Double.isNaN(session.prevSampledFrame)
                && Math.abs(initFrame - session.prevSampledFrame) <= maxStepFrames;
    }

    /**
     * Synchronise the session anchors with the combo that just started.
     * Continuous same-track sub-states keep their visual origin and yaw; on
     * the client the sampled frames are kept when they already reached the
     * new init frame. Combos without root motion drop the session.
     */
    @SubscribeEvent
    public void onBladeMotion(BladeMotionEvent event) {
        LivingEntity living = event.getEntity();
        ComboState combo = ComboStateRegistry.REGISTRY.get(event.getCombo());
        Map<LivingEntity, SessionState> sessions = getSessionMap(living);
        if (combo == null || !combo.getRootMotion().hasActiveAxis()) {
            sessions.remove(living);
            return;
        }

        RootMotionSettings settings = combo.getRootMotion();
        SessionState session = sessions.computeIfAbsent(living, k -> new SessionState());
        double initFrame = settings.resolveStartFrame(combo.getStartFrame());
        ResourceLocation newVmdKey = settings.motionLoc() != null
                ? settings.motionLoc() : combo.getMotionLoc();
        // Allowed jump in frames, scaled by speed. Speed 1 gives 27/8 = 3.375. Speed 0.2 is raised
        // to 0.5, giving 1.6875, and then floored to 2.5.
        double maxStepFrames = Math.max(2.5, 27.0 / 8.0 * Math.max(0.5, combo.getSpeed()));
        boolean isContinuousOnSame = isContinuousSubState(session, newVmdKey, initFrame, maxStepFrames);
        double trackOriginFrame = settings.resolveVisualOriginFrame(
                isContinuousOnSame ? session.visualOriginFrame : initFrame);
        // If the client tick already sampled up to or past the new init frame for this combo,
        // resetting the anchors would replay those frames and move the player over the same
        // stretch twice.
        boolean alreadyAdvancedOnClient = living.level().isClientSide()
                && Objects.equals(session.comboId, event.getCombo())
                && isContinuousOnSame
                && session.lastSampledFrame >= initFrame - 1e-4;

        session.comboId = event.getCombo();
        session.trackKeyLoc = newVmdKey;
        session.actionTime = event.getActionTime();
        session.visualOriginFrame = trackOriginFrame;
        if (!alreadyAdvancedOnClient) {
            // Bring a continuous bridge into [initFrame, initFrame + maxStepFrames]. With init 10
            // and max 3.375, a last sample of 15 becomes 13.375 and a last sample of 8 becomes 10.
            session.prevSampledFrame = isContinuousOnSame
                    ? Math.max(initFrame, Math.min(session.lastSampledFrame, initFrame + maxStepFrames))
                    : initFrame;
            session.lastSampledFrame = session.prevSampledFrame;
            session.lastRawFrame = 0.0;
            session.rawActionTime = event.getActionTime();
            // MIN_VALUE keeps the once-per-tick check in onEntityTickPost from skipping the next
            // tick.
            session.lastAppliedGameTime = Long.MIN_VALUE;
        }
        // The yaw is captured only on a fresh entry, so continuous sub-states keep the original
        // heading.
        if (!isContinuousOnSame) session.lockedYaw = living.getYRot();
    }

    /**
     * Visual origin frame of the client-side session for the entity, or
     * {@link Double#NaN} when no session is active.
     */
    public double getClientVisualOriginFrame(LivingEntity entity) {
        SessionState session = clientSessions.get(entity);
        return session != null ? session.visualOriginFrame : Double.NaN;
    }

    /**
     * Write the client-side session's
     * {@code (originFrame, prevSampledFrame, lastSampledFrame)} into {@code dest}.
     * Returns {@code false} without touching {@code dest} when no session is
     * active or any of the frames is unset.
     */
    public boolean getClientSampledFrameWindow(LivingEntity entity, Vector3d dest) {
        SessionState session = clientSessions.get(entity);
        if (session == null || Double.isNaN(session.visualOriginFrame)
                || Double.isNaN(session.prevSampledFrame)
                || Double.isNaN(session.lastSampledFrame)) {
            return false;
        }
        dest.set(session.visualOriginFrame, session.prevSampledFrame, session.lastSampledFrame);
        return true;
    }

    @SubscribeEvent
    public void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Passengers and sleeping entities are never displaced.
        if (living.isRemoved() || living.isPassenger() || living.isSleeping()) return;

        ItemStack mainHand = living.getMainHandItem();
        if (mainHand.isEmpty() || !(mainHand.getItem() instanceof ItemSlashBlade)) return;

        ISlashBladeState state = BladeStateAccess.of(mainHand).orElse(null);
        if (state == null) return;

        // Current combo and its elapsed ticks, read without advancing the animator.
        Map.Entry<Integer, ResourceLocation> currentEntry = state.peekCurrentComboStateTicks(living);
        ResourceLocation comboKey = currentEntry.getValue();
        if (ComboStateRegistry.NONE.getId().equals(comboKey)) {
            // Drop session so the next entry to a combo re-snaps and clears the
            // visualOriginFrame anchor.
            getSessionMap(living).remove(living);
            return;
        }

        ComboState combo = ComboStateRegistry.REGISTRY.get(comboKey);
        if (combo == null) return;
        RootMotionSettings settings = combo.getRootMotion();
        if (!settings.hasActiveAxis()) return;

        boolean isClient = living.level().isClientSide();
        if (living instanceof Player player) {
            // The server never moves players. Moving them here as well would apply the motion
            // twice.
            if (!isClient) {
                // Server side only handles airborne gravity-zeroing for players;
                // displacement is owned by the local client.
                if (settings.applyY() && settings.airborneZeroGravity()) {
                    player.fallDistance = 0;
                }
                return;
            }
            // Other players' clients move them, and their positions reach this client through
            // normal sync.
            if (!player.isLocalPlayer()) return;
        } else if (isClient) {
            // Non-player entities are moved on the server only.
            return;
        }

        RootMotionTrack track = RootMotionManager.getInstance().getTrack(settings);
        if (track.isEmpty()) return;

        int animTicks = currentEntry.getKey();

        long gameTime = living.level().getGameTime();
        long actionTime = state.getLastActionTime();
        Map<LivingEntity, SessionState> sessions = getSessionMap(living);
        SessionState session = sessions.computeIfAbsent(living, k -> new SessionState());
        // Move at most once per game tick for the same combo.
        if (session.lastAppliedGameTime == gameTime && Objects.equals(session.comboId, comboKey)) {
            session.actionTime = actionTime;
            return;
        }

        double startFrame = settings.resolveStartFrame(combo.getStartFrame());
        double endFrame = settings.resolveEndFrame(combo.getEndFrame());
        double clipSpanFrames = Math.abs(endFrame - startFrame);
        // A zero-length clip would make the loop modulo and the loop-count division meaningless.
        if (clipSpanFrames <= 1e-5) return;

        if (Objects.equals(session.comboId, comboKey)
                && !Double.isNaN(session.lastSampledFrame)
                && !Double.isNaN(session.lastRawFrame)) {
            // Same combo with a new action time: rebase the raw frame clock,
            // excluding the ticks since the last applied movement. The client
            // always keeps at least one tick of progress.
            if (session.rawActionTime != actionTime) {
                // This counts ticks already applied since the last move. Example: animTicks 5 with
                // the last move 2 ticks ago gives 3 aligned ticks. The client keeps at least 1.
                double ticksSinceLastMove = session.lastAppliedGameTime == Long.MIN_VALUE
                        ? 1.0 : Math.max(0.0, (double) gameTime - session.lastAppliedGameTime);
                double minRawAdvance = isClient ? 1.0 : 0.0;
                double alignedTicks = Math.max(minRawAdvance, animTicks - ticksSinceLastMove);
                double scaledAnimTicks = alignedTicks * combo.getSpeed();
                session.lastRawFrame = TimeValueHelper.getFramesFromTicks(scaledAnimTicks);
                session.rawActionTime = actionTime;
                session.actionTime = actionTime;
            }
        } else {
            ResourceLocation newVmdKey = settings.motionLoc() != null
                    ? settings.motionLoc() : combo.getMotionLoc();
            // Same continuity check as onBladeMotion: a continuous same-track
            // sub-state keeps the visual origin and bridges from the last sample.
            double maxStepFrames = Math.max(2.5, 27.0 / 8.0 * Math.max(0.5, combo.getSpeed()));
            boolean isContinuousOnSame = isContinuousSubState(session, newVmdKey, startFrame, maxStepFrames);

            double trackOriginFrame = settings.resolveVisualOriginFrame(
                    isContinuousOnSame ? session.visualOriginFrame : startFrame);

            // Anchor at the previous tick's clock so this tick applies one tick of progress.
            double prevClock = Math.max(0.0, animTicks - 1) * combo.getSpeed();
            double initSample = resolveSampleFrame(
                    startFrame, clipSpanFrames, track.getMaxVmdFrame(), prevClock, combo.getLoop());

            // A continuous sub-state bridges from the last real sample, so no displacement is lost
            // or repeated across the switch.
            double bridgePrev = isContinuousOnSame && !Double.isNaN(session.lastSampledFrame)
                    ? session.lastSampledFrame
                    : initSample;

            session.comboId = comboKey;
            session.trackKeyLoc = newVmdKey;
            session.actionTime = actionTime;
            session.visualOriginFrame = trackOriginFrame;
            if (!isContinuousOnSame) session.lockedYaw = living.getYRot();
            session.prevSampledFrame = bridgePrev;
            session.lastSampledFrame = bridgePrev;
            session.lastRawFrame = TimeValueHelper.getFramesFromTicks(prevClock);
            session.rawActionTime = actionTime;
        }

        // Sample frame advances on the combo clock (animTicks × speed).
        double currClock = Math.max(0.0, animTicks);
        double scaledAnimTicks = currClock * combo.getSpeed();

        double rawFrameNow = TimeValueHelper.getFramesFromTicks(scaledAnimTicks);

        double targetFrame = resolveSampleFrame(
                startFrame, clipSpanFrames, track.getMaxVmdFrame(), scaledAnimTicks, combo.getLoop());
        double prevFrame = session.lastSampledFrame;
        // Keep the raw clock forward-only so a stale lastRaw cannot count negative cycles.
        double prevRawFrame = Math.min(session.lastRawFrame, rawFrameNow);
        session.prevSampledFrame = prevFrame;
        session.lastSampledFrame = targetFrame;
        session.lastRawFrame = rawFrameNow;
        session.lastAppliedGameTime = gameTime;

        Vec3 deltaSegment = track.sampleLocalBlockDelta(prevFrame, targetFrame, settings);
        if (combo.getLoop()) {
            // Add the full clip delta once per loop cycle crossed since the last sample.
            double loopCount = Math.floor(rawFrameNow / clipSpanFrames) - Math.floor(prevRawFrame / clipSpanFrames);
            if (loopCount > 0.0) {
                // The loop end cannot exceed the track length, matching resolveSampleFrame's upper
                // bound.
                double loopEnd = Math.min(startFrame + clipSpanFrames, track.getMaxVmdFrame());
                Vec3 sampleStartToEnd = track.sampleLocalBlockDelta(startFrame, loopEnd, settings);
                deltaSegment = sampleStartToEnd.scale(loopCount).add(deltaSegment);
            }
        }

        // A squared length of 1e-10 is about 1e-5 blocks. Anything smaller counts as no motion.
        if (deltaSegment.lengthSqr() <= 1e-10) {
            // No motion this tick: still hold airborne entities against gravity.
            if (settings.applyY() && settings.airborneZeroGravity() && !living.onGround()) {
                suppressGravityStep(living, 0);
            }
            return;
        }

        float yaw = settings.lockInitialYaw()
                ? session.lockedYaw
                : living.getYRot();
        // Clamp before posting, so listeners see a bounded delta in world space.
        Vec3 proposedDelta = clampMagnitude(RootMotionTrack.rotateLocalToWorld(deltaSegment, yaw), MAX_STEP_BLOCKS);

        // Listeners may change or cancel the proposed world delta.
        RootMotionEvent rmEvent = new RootMotionEvent(
                mainHand, state, living, comboKey, combo, animTicks, proposedDelta);
        NeoForge.EVENT_BUS.post(rmEvent);
        if (rmEvent.isCanceled()) return;

        // Re-clamp: listeners may have enlarged the delta past MAX_STEP_BLOCKS.
        Vec3 finalDelta = clampMagnitude(rmEvent.getWorldDelta(), MAX_STEP_BLOCKS);
        if (finalDelta.lengthSqr() <= 1e-10) return;

        living.move(MoverType.SELF, finalDelta);

        if (settings.applyY()) {
            // The 0.001 threshold keeps small upward noise from lifting a grounded entity off the
            // ground.
            if (finalDelta.y > 0.001) {
                // Root motion just pushed us up — we are no longer resting on the ground.
                living.setOnGround(false);
            }

            if (settings.airborneZeroGravity()) {
                // Pass the applied Y so that a downward root step is allowed to keep falling.
                suppressGravityStep(living, finalDelta.y);
            }
        }
    }

    /**
     * Resolve the VMD frame for the given clock. {@code animTicks} already
     * includes the combo speed. Looping clips wrap the offset by
     * {@code clipSpanFrames}; others clamp it at the clip end. The result never
     * exceeds {@code maxVmdFrame}.
     */
    public static double resolveSampleFrame(double startFrame, double clipSpanFrames, float maxVmdFrame, double animTicks, boolean loop) {
        // Frames from an already speed-scaled clock. Looping: 45 frames over a span of 20 gives 5.
        // Non-looping: the frame count stops at the span.
        double clipFrameCount = TimeValueHelper.getFramesFromTicks(animTicks);

        if(loop && clipSpanFrames > 1e-5)
            clipFrameCount = clipFrameCount % clipSpanFrames;
        else
            clipFrameCount = Math.min(clipSpanFrames, clipFrameCount);

        // Negative clocks clamp to 0. Math.clamp throws if maxVmdFrame is negative.
        double relative = Math.clamp(clipFrameCount, 0, maxVmdFrame);

        // The start offset can still push the frame past the track end, hence the second bound.
        return Math.min(maxVmdFrame, startFrame + relative);
    }

    /**
     * Reset the fall distance and, when the entity is falling while the applied
     * vertical step is not downward, zero its vertical velocity.
     */
    protected static void suppressGravityStep(LivingEntity living, double appliedY) {
        living.fallDistance = 0.0F;
        Vec3 dm = living.getDeltaMovement();
        // Zero only a downward velocity. A step with Y of about -1e-4 or lower means root motion
        // itself is moving down.
        if (dm.y < 0.0 && appliedY >= -1e-4) {
            living.setDeltaMovement(dm.x, 0.0, dm.z);
        }
    }

    /** Cap a movement vector at {@code maxLen} while staying NaN/Infinity-safe. */
    protected static Vec3 clampMagnitude(Vec3 vec, double maxLen) {
        double lenSqr = vec.lengthSqr();
        // NaN or infinite input gives no movement rather than passing bad coordinates to move().
        if (!Double.isFinite(lenSqr)) return Vec3.ZERO;
        double maxLenSqr = maxLen * maxLen;
        if (lenSqr <= maxLenSqr) return vec;
        double scale = maxLen / Math.sqrt(lenSqr);
        // The per-axis clamp guards against rounding after scaling.
        return new Vec3(
                Mth.clamp(vec.x * scale, -maxLen, maxLen),
                Mth.clamp(vec.y * scale, -maxLen, maxLen),
                Mth.clamp(vec.z * scale, -maxLen, maxLen));
    }
}
