// Stand-in for Minecraft's LocalPlayer: the client's player; its chat messages are printed to standard output.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Chat (overlay false) or the action bar (overlay true). */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "") + message.getString());
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
