// Stand-in for Minecraft's MultiPlayerGameMode: present only in a world, which the launcher has none of.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    /** Would send the click to the server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
