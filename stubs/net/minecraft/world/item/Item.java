// Stand-in for Minecraft's Item: the base class of item kinds.
package net.minecraft.world.item;

public class Item {}
