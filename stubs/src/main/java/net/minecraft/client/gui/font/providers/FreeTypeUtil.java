// Stand-in for Minecraft's FreeTypeUtil: the shared FreeType library handle (through LWJGL, the real package)
// and its error checks. Without LWJGL's FreeType native library on the class path the first use throws.
package net.minecraft.client.gui.font.providers;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FreeType;

public class FreeTypeUtil {
    public static final Object LIBRARY_LOCK = new Object();
    private static long library;

    public static long getLibrary() {
        synchronized (LIBRARY_LOCK) {
            if (library == 0L) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointer = stack.mallocPointer(1);
                    assertError(FreeType.FT_Init_FreeType(pointer), "Initializing FreeType library");
                    library = pointer.get();
                }
            }
            return library;
        }
    }

    public static boolean checkError(int error, String action) {
        if (error != 0) {
            System.err.println("FreeType error: " + action + " failed with error " + error);
            return true;
        }
        return false;
    }

    public static void assertError(int error, String action) {
        if (checkError(error, action)) throw new IllegalStateException("FreeType error: " + action);
    }
}
