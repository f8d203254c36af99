// Stand-in for Minecraft's Item: an item type, registered in BuiltInRegistries.ITEM under its id.
package net.minecraft.world.item;

public class Item {
}
