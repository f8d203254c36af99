package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Codec for the MATERIAL section: node-parallel per-leaf paint —
 * background, border, corner radius, text color, alignment and font weight.
 *
 * {@link Material} is written as a leading {@code u32} row count followed by
 * its seven fixed-width columns in declaration order.
 */
public final class MaterialEncoder {

    /**
     * Node-parallel per-leaf paint: background, text color, and font
     * weight.
     *
     * @param bgArgb the packed background color
     * @param borderArgb the packed border color
     * @param borderWidth the border width
     * @param cornerRadius the corner radius
     * @param textArgb the packed text color
     * @param textAlign the text alignment
     * @param fontBold the font weight flag
     */
    public record Material(
        int[] bgArgb, int[] borderArgb, int[] borderWidth, int[] cornerRadius,
        int[] textArgb, int[] textAlign, int[] fontBold) {

        /**
         * Fail closed if a border width or corner radius is out of
         * {@code u32} range, or the columns disagree in length.
         */
        void validate() {
            // rows comes from bgArgb and every other column must match it; an empty bgArgb gives a
            // valid zero-row section.
            int rows = bgArgb.length;
            // These columns are u32; a negative int is outside their range.
            for (int row = 0; row < borderWidth.length; row++) {
                if (borderWidth[row] < 0) {
                    throw new ContainerFormat.AbiException("ABI_MATERIAL_U32_RANGE",
                        "MATERIAL borderWidth[" + row + "] = " + borderWidth[row]
                            + " is outside the u32 column range");
                }
            }
            for (int row = 0; row < cornerRadius.length; row++) {
                if (cornerRadius[row] < 0) {
                    throw new ContainerFormat.AbiException("ABI_MATERIAL_U32_RANGE",
                        "MATERIAL cornerRadius[" + row + "] = " + cornerRadius[row]
                            + " is outside the u32 column range");
                }
            }
            // The range loops above walk each column by its own length, so they can safely run
            // before this length check.
            boolean aligned = borderArgb.length == rows && borderWidth.length == rows
                && cornerRadius.length == rows && textArgb.length == rows
                && textAlign.length == rows && fontBold.length == rows;
            if (!aligned) {
                throw new ContainerFormat.AbiException(
                    "ABI_MATERIAL_COLUMN_LENGTHS",
                    "MATERIAL column lengths disagree");
            }
        }
    }

    /**
     * Encode a {@link Material} to its MATERIAL section bytes: a {@code u32}
     * row count followed by the seven paint columns.
     *
     * @throws NullPointerException if {@code material} is null
     */
    public static byte[] encode(Material material) {
        // Validation runs before allocation, so bad input throws before any bytes are produced.
        material.validate();

        // Worked size: 3 rows take 4 + 3 * (5 * 4 + 2 * 2) = 76 bytes. The writes below must fill
        // exactly this, because array() returns the whole backing array.
        int rows = material.bgArgb().length;
        // Five u32[] columns plus the u16[] textAlign and fontBold.
        int size = 4 + rows * (5 * Integer.BYTES + 2 * Short.BYTES);
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        // Columns follow the count in record declaration order, which is the wire order, so moving
        // a loop changes the format.
        buffer.putInt(rows);
        for (int value : material.bgArgb()) buffer.putInt(value);
        for (int value : material.borderArgb()) buffer.putInt(value);
        for (int value : material.borderWidth()) buffer.putInt(value);
        for (int value : material.cornerRadius()) buffer.putInt(value);
        for (int value : material.textArgb()) buffer.putInt(value);
        for (int value : material.textAlign()) buffer.putShort((short) value);
        for (int value : material.fontBold()) buffer.putShort((short) value);
        return buffer.array();
    }
}
