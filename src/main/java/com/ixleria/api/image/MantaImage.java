/*
 * Turns raw image bytes into a NativeImage. It first tries NativeImage's own reader; if that
 * throws, it decodes the bytes with ImageIO and re-encodes them as PNG before reading them again.
 * magic prints the leading bytes in hex for the error messages.
 */
package com.ixleria.api.image;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class MantaImage {

    private MantaImage() {}

    public static NativeImage decode(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("empty image bytes");
        }
        try {
            return NativeImage.read(new ByteArrayInputStream(data));
        } catch (IOException strictFailure) {
            // ImageIO returns null when no installed reader recognises the bytes; the native
            // failure is then attached as the cause.
            BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(data));
            if (buffered == null) {
                throw new IOException("unsupported image format (magic=" + magic(data) + ")", strictFailure);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!ImageIO.write(buffered, "png", png)) {
                throw new IOException("PNG re-encode failed (magic=" + magic(data) + ")", strictFailure);
            }
            return NativeImage.read(new ByteArrayInputStream(png.toByteArray()));
        }
    }

    public static String magic(byte[] data) {
        if (data == null) {
            return "null";
        }
        // Shows at most eight bytes as uppercase hex pairs separated by single spaces, e.g. {0x01,
        // 0x0A} gives "01 0A".
        int n = Math.min(data.length, 8);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", data[i]));
            if (i < n - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
