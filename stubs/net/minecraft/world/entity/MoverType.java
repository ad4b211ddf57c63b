// Stand-in for Minecraft's MoverType: only the mover that the mod passes.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
