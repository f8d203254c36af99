// Stand-in for Minecraft's Mth: the small math helpers the code calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** The smallest int not below the value. */
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
