/*
 * Turns VMD bone keyframes into a sorted timeline of root positions and reads movement back out of
 * it. fromMotionData sorts the keys by frame into parallel arrays. sampleVmdPosition interpolates
 * a position at any frame. sampleLocalBlockDelta subtracts two samples and scales the axes that
 * the settings allow. rotateLocalToWorld then turns that local delta by a yaw into world space.
 */
package mods.flammpfeil.slashblade.registry.combo.motion;

import java.util.Arrays;
import java.util.stream.IntStream;

import jp.nyatla.nymmd.types.BoneKeyFrame;
import jp.nyatla.nymmd.types.MotionData;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Root translation timeline extracted from VMD.
 *
 * <p>VMD coordinates
 * are converted into Minecraft local-space deltas (+X left, +Y up, +Z forward).
 * Rotation is not read here.
 */
public class RootMotionTrack {
    /**
     * Holds a single key at frame 0 with a zero position, so every sample is the origin and every
     * delta is zero.
     */
    public static final RootMotionTrack EMPTY = new RootMotionTrack(new float[]{0f}, new float[]{0f}, new float[]{0f}, new float[]{0f}, 0f);

    /**
     * These must be in ascending order because the binary search in sampleVmdPosition relies on
     * it; posX, posY and posZ use the same indices.
     */
    protected final float[] frameNos;
    protected final float[] posX;
    protected final float[] posY;
    protected final float[] posZ;
    protected final float maxVmdFrame;

    public RootMotionTrack(float[] frameNos, float[] posX, float[] posY, float[] posZ, float maxVmdFrame) {
        this.frameNos = frameNos;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.maxVmdFrame = maxVmdFrame;
    }

    public static RootMotionTrack fromMotionData(MotionData motionData, float maxVmdFrame) {
        int count = motionData.ulNumKeyFrames;
        BoneKeyFrame[] keys = motionData.pKeyFrames;
        if (count <= 0 || keys == null || keys.length == 0) {
            return EMPTY;
        }
        count = Math.min(count, keys.length);

        // Sorting indices instead of the keys leaves the caller's array in its original order.
        Integer[] order = IntStream.range(0, count).boxed().toArray(Integer[]::new);
        Arrays.sort(order, (a, b) -> Float.compare(keys[a].fFrameNo, keys[b].fFrameNo));

        float[] frames = new float[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        float[] zs = new float[count];
        for (int i = 0; i < count; i++) {
            BoneKeyFrame k = keys[order[i]];
            frames[i] = k.fFrameNo;
            xs[i] = k.vec3Position.x;
            ys[i] = k.vec3Position.y;
            zs[i] = k.vec3Position.z;
        }
        // The stored length reaches at least the last key, so a maximum of 30 with a final key at
        // 45 gives 45.
        return new RootMotionTrack(frames, xs, ys, zs, Math.max(maxVmdFrame, frames[count - 1]));
    }

    public boolean isEmpty() {
        // RootMotionTrack does not override equals, so the first test matches only the shared
        // EMPTY instance.
        return this.equals(EMPTY) || this.frameNos.length == 0;
    }

    public float getMaxVmdFrame() {
        return this.maxVmdFrame;
    }

    public Vector3d sampleVmdPosition(double frame, Vector3d dest) {
        int count = this.frameNos.length;
        if (count == 0) return dest.set(0, 0, 0);
        if (count == 1 || frame <= this.frameNos[0])
            return dest.set(this.posX[0], this.posY[0], this.posZ[0]);

        float f = (float) frame;
        if (f >= this.frameNos[count - 1])
            return dest.set(this.posX[count - 1], this.posY[count - 1], this.posZ[count - 1]);

        // The loop keeps frameNos[low] <= f < frameNos[high]; for keys 0, 10, 20 and f=12 it ends
        // with low=1 and high=2.
        int low = 0;
        int high = count - 1;
        while (low + 1 < high) {
            int mid = (low + high) >>> 1;
            if (this.frameNos[mid] <= f) low = mid;
            else high = mid;
        }

        float t0 = this.frameNos[low];
        float t1 = this.frameNos[high];
        double span = t1 - t0;
        // Duplicate frame numbers give a zero span, so the later key is used instead of dividing
        // by zero.
        if (span <= 1e-7)
            return dest.set(this.posX[high], this.posY[high], this.posZ[high]);

        // For keys at 10 (x=0) and 20 (x=4), f=12 gives alpha 0.2 and x 0.8.
        double alpha = ((double) f - (double) t0) / span;
        double x = this.posX[low] + ((double) this.posX[high] - (double) this.posX[low]) * alpha;
        double y = this.posY[low] + ((double) this.posY[high] - (double) this.posY[low]) * alpha;
        double z = this.posZ[low] + ((double) this.posZ[high] - (double) this.posZ[low]) * alpha;
        return dest.set(x, y, z);
    }

    public Vec3 sampleLocalBlockDelta(double frame0, double frame1, RootMotionSettings settings) {
        if (this.isEmpty() || !settings.hasActiveAxis()) return Vec3.ZERO;

        Vector3d p0 = this.sampleVmdPosition(frame0, new Vector3d());
        Vector3d p1 = this.sampleVmdPosition(frame1, new Vector3d());
        // A delta of 8 at scale 1 becomes 0.9375, and axes that are switched off contribute 0.
        double unitScale = 0.1171875 * settings.scale();
        double dx = settings.applyX() ? (p1.x - p0.x) * unitScale : 0.0;
        double dy = settings.applyY() ? (p1.y - p0.y) * unitScale : 0.0;
        // VMD Z is flipped to get local forward.
        double dz = settings.applyZ() ? -(p1.z - p0.z) * unitScale : 0.0;
        return new Vec3(dx, dy, dz);
    }

    public static Vec3 rotateLocalToWorld(Vec3 localDelta, float yawDegrees) {
        // A near-zero delta skips the trigonometry and returns the shared zero vector.
        if (localDelta.lengthSqr() <= 1e-12) return Vec3.ZERO;
        double rad = Math.toRadians(yawDegrees);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        // This is a rotation about the Y axis: at 90 degrees, a local step of (0,0,1) becomes
        // (-1,0,0).
        double x = localDelta.x * cos - localDelta.z * sin;
        double y = localDelta.y;
        double z = localDelta.x * sin + localDelta.z * cos;
        return new Vec3(x, y, z);
    }
}
