package mods.flammpfeil.slashblade.item;

import net.minecraft.world.item.Item;

/** The blade item. */
public class ItemSlashBlade extends Item {}
