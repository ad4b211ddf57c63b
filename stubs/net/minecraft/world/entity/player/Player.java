// Stand-in for Minecraft's Player: a living entity that is either this client's own player or another one.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final boolean localPlayer;

    public Player(Level level, boolean localPlayer) {
        super(level);
        this.localPlayer = localPlayer;
    }

    /**
     * Taken from a flag here, not from subclass.
     */
    public boolean isLocalPlayer() {
        return localPlayer;
    }
}
