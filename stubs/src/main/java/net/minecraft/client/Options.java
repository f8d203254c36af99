// Stand-in for Minecraft's Options: the game settings the code reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public boolean hideGui;
    /** 0 = auto: the largest scale the window fits. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
