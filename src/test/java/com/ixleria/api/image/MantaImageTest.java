/*
 * Encodes a 3x2 picture with one blue pixel through ImageIO, decodes the bytes with
 * MantaImage.decode into a NativeImage, and checks width and that pixel for PNG and BMP; it also
 * checks that unreadable and empty input throw IOException.
 */
package com.ixleria.api.image;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class MantaImageTest {

    private static byte[] encode(String format) throws IOException {
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Only pixel (2,1) is set, to pure blue in RGB; the rest stays black.
        img.setRGB(2, 1, 0x0000FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    @Test
    void decodesPngDirectlyAndOtherFormatsThroughImageIo() throws IOException {
        for (String format : new String[] {"png", "bmp"}) {
            try (NativeImage img = MantaImage.decode(encode(format))) {
                assertEquals(3, img.getWidth(), format);
                // NativeImage reads back as ABGR, so opaque blue is 0xFFFF0000.
                assertEquals(0xFFFF0000, img.getPixelRGBA(2, 1), format); // ABGR: blue
            }
        }
    }

    @Test
    void garbageAndEmptyInputAreRefusedNamingTheMagic() {
        IOException e = assertThrows(IOException.class, () -> MantaImage.decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}));
        // The message holds the first eight bytes in hex; the ninth byte is left out.
        assertTrue(e.getMessage().contains("magic=01 02 03 04 05 06 07 08"), e.getMessage());
        assertThrows(IOException.class, () -> MantaImage.decode(new byte[0]));
    }
}
