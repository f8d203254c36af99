// Stand-in for Minecraft's Items: a handful of the game's items, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIAMOND = register("diamond");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item APPLE = register("apple");
    public static final Item BREAD = register("bread");
    public static final Item TORCH = register("torch");
    public static final Item COMPASS = register("compass");
    public static final Item CLOCK = register("clock");
    public static final Item BOOK = register("book");
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item REDSTONE = register("redstone");
    public static final Item BARRIER = register("barrier");

    private static Item register(String id) {
        return BuiltInRegistries.ITEM.register(id, new Item());
    }
}
