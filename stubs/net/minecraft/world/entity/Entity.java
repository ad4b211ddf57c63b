// Stand-in for Minecraft's Entity: a position, yaw, velocity and ground flag in a level. There are no blocks, so
// move adds the delta to the position; no entity here rides another or is removed.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private boolean onGround = true;
    public float fallDistance;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    /**
     * The mover type is ignored here, and the ground flag and fall distance are left alone;
     * Minecraft updates both from the collision result.
     */
    public void move(MoverType type, Vec3 delta) {
        position = position.add(delta);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isRemoved() {
        return false;
    }
}
