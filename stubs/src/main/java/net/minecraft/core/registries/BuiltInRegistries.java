// Stand-in for Minecraft's BuiltInRegistries: the item registry, in registration order, with ids.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    public static final class ItemRegistry implements Iterable<Item> {
        private final Map<Item, ResourceLocation> keys = new LinkedHashMap<>();

        public Item register(String id, Item item) {
            keys.put(item, ResourceLocation.withDefaultNamespace(id));
            return item;
        }

        public ResourceLocation getKey(Item item) {
            return keys.getOrDefault(item, ResourceLocation.withDefaultNamespace("air"));
        }

        /** The item under {@code key}, or air when none is. */
        public Item get(ResourceLocation key) {
            for (Item item : this) {
                if (keys.get(item).equals(key)) return item;
            }
            return Items.AIR;
        }

        @Override
        public Iterator<Item> iterator() {
            // The game's items register themselves when Items loads.
            Items.AIR.getClass();
            return keys.keySet().iterator();
        }
    }
}
