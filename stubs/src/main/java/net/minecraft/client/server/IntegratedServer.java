// Stand-in for Minecraft's IntegratedServer: the single-player server in the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
