// Stand-in for Minecraft's Options: the game settings the code reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public boolean hideGui;
}
