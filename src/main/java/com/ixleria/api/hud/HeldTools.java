package com.ixleria.api.hud;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Looks up an item in the player's hands.
 */
public final class HeldTools {
    private HeldTools() {}

    /**
     * Find the item matching {@code item} in the main hand or off hand.
     * Returns the {@link ItemStack} if found, otherwise {@link ItemStack#EMPTY}.
     *
     * <p>O(1) — checks main then off hand. No inventory walk.
     */
    public static ItemStack find(Player player, Item item) {
        // Null player or item yields EMPTY instead of throwing, so callers only need an isEmpty()
        // check.
        if (player == null || item == null) return ItemStack.EMPTY;
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Main hand is checked first, so when both hands hold the item the main-hand stack is
        // returned.
        if (main.is(item)) {
            return main;
        }
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        if (off.is(item)) {
            return off;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Find the first item matching any of {@code items}. Returns EMPTY
     * when none of the items is held. Same O(1) walk as
     * {@link #find(Player, Item)} but checks every candidate against
     * each hand.
     */
    public static ItemStack find(Player player, Item... items) {
        if (player == null || items == null) return ItemStack.EMPTY;
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Every candidate is tried on the main hand before the off hand is looked at, so a
        // main-hand match on any candidate beats an off-hand match. Null entries are skipped; an
        // empty array returns EMPTY.
        for (Item it : items) {
            if (it != null && main.is(it)) {
                return main;
            }
        }
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        for (Item it : items) {
            if (it != null && off.is(it)) {
                return off;
            }
        }
        return ItemStack.EMPTY;
    }
}
