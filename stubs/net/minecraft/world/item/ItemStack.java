// Stand-in for Minecraft's ItemStack: one item of a kind, or EMPTY.
package net.minecraft.world.item;

import javax.annotation.Nullable;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    @Nullable
    private final Item item;

    public ItemStack(@Nullable Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    @Nullable
    public Item getItem() {
        // Null when empty; Minecraft gives the air item.
        return item;
    }
}
