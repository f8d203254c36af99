package com.ixleria.internal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * Encodes generated pixels as PNG and names the image by its content, the way {@link TextureCatalog} names its
 * textures: the hex of the first 16 bytes of the PNG's SHA-256.
 */
final class ImageWriter {

    private ImageWriter() {}

    /**
     * @param id     the image's id, named when it cannot be encoded
     * @param rgba   RGBA8 rows, row-major, no padding
     * @return the content hash of the encoded PNG
     */
    static String hashBackgroundImage(String id, int width, int height, byte[] rgba) {
        // rgba must hold at least width * height * 4 bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException partway through the copy, before anything is encoded.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Four bytes per pixel and no row padding. For example, width 10, x 3, y 2 gives
                // (2 * 10 + 3) * 4 = 92.
                int i = (y * width + x) * 4;
                // Repacks the R, G, B, A bytes into one ARGB int. The & 255 stops bytes of 128 and
                // above from sign-extending over the higher channels.
                image.setRGB(x, y, (rgba[i + 3] & 255) << 24 | (rgba[i] & 255) << 16
                        | (rgba[i + 1] & 255) << 8 | rgba[i + 2] & 255);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(png.toByteArray());
            StringBuilder hex = new StringBuilder(32);
            // Only the first 16 of the 32 digest bytes are used, which gives 32 lowercase hex
            // characters.
            for (int i = 0; i < 16; i++) {
                hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return hex.toString();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot encode " + id + " as PNG", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
