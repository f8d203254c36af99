package ralraren.tsu.api;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Locate an item in either hand — returns the matching stack only.
 *  This is a lookup, not a drain.
 */
public final class HeldTools {

    private HeldTools() {}

    /** Main hand first, then off hand; returns the matching stack or
     *  {@link ItemStack#EMPTY}. */
    public static ItemStack find(Player player, Item target) {
        if (player == null || target == null) return ItemStack.EMPTY;
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (main.is(target)) return main;
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        if (off.is(target)) return off;
        return ItemStack.EMPTY;
    }

    /** Main hand first, then off hand; returns the first stack whose
     *  item matches any of {@code targets}. */
    public static ItemStack find(Player player, Item... targets) {
        if (player == null || targets == null) return ItemStack.EMPTY;
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        for (Item t : targets) if (t != null && main.is(t)) return main;
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        for (Item t : targets) if (t != null && off.is(t)) return off;
        return ItemStack.EMPTY;
    }
}
