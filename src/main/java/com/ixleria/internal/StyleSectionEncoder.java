package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Emits the {@code STYLE} section: per-node variant ranges into a shared variant pool,
 * written column-major.
 */
public final class StyleSectionEncoder {

  /**
   * The STYLE section columns.
   *
   * @param variantStart start of each node's variant range in {@code variantPool}
   * @param variantCount size of that range (0 = no variants), u16 each
   * @param activeVariant the active variant's index within the node's own range, u16 each
   * @param variantPool the shared variant pool, u32 each
   */
  public record StyleColumns(int[] variantStart, int[] variantCount, int[] activeVariant, int[] variantPool) {
    /**
     * Checks run in this order, so a bad pool value is reported before a column-length mismatch.
     */
    void validate() {
      final int n = variantStart.length;
      // variantPool is written as u32; a negative int is outside that range.
      for (int i = 0; i < variantPool.length; i++) {
        if (variantPool[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_STYLE_U32_RANGE",
              "STYLE variantPool[" + i + "] = " + variantPool[i] + " is outside the u32 column range");
        }
      }
      // n comes from variantStart, and the other two per-node columns must match it.
      if (variantCount.length != n || activeVariant.length != n) {
        throw new ContainerFormat.AbiException("ABI_STYLE_COLUMN_LENGTHS", "STYLE column lengths disagree");
      }
      for (int i = 0; i < n; i++) {
        if (variantStart[i] < 0 || variantCount[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_STYLE_NEGATIVE_RANGE",
              "STYLE node " + i + " has a negative variant range");
        }
        // The sum is taken in long so a start near Integer.MAX_VALUE cannot wrap past the bound.
        if ((long) variantStart[i] + variantCount[i] > variantPool.length) {
          throw new ContainerFormat.AbiException("ABI_STYLE_VARIANT_OVERRUN",
              "STYLE node " + i + " variant range overruns the pool");
        }
        // A node with no variants must carry activeVariant 0, the only value with a fixed meaning
        // there.
        if (variantCount[i] == 0) {
          if (activeVariant[i] != 0) {
            throw new ContainerFormat.AbiException("ABI_STYLE_ACTIVE_WITHOUT_VARIANTS",
                "STYLE node " + i + " has no variants but a non-zero activeVariant");
          }
        } else if (activeVariant[i] < 0 || activeVariant[i] >= variantCount[i]) {
          throw new ContainerFormat.AbiException("ABI_STYLE_ACTIVE_RANGE",
              "STYLE node " + i + " activeVariant " + activeVariant[i] + " is outside its own range of "
                  + variantCount[i] + "; it would resolve to another node's style");
        }
        // The two per-node u16 columns ride int[] and nothing but this range test keeps
        // an out-of-range value from becoming a truncated short on the wire.
        if ((variantCount[i] & ~0xFFFF) != 0 || (activeVariant[i] & ~0xFFFF) != 0) {
          throw new ContainerFormat.AbiException("ABI_STYLE_U16", "STYLE node " + i + " counts exceed u16");
        }
      }
    }
  }

  public static byte[] encode(StyleColumns styles) {
    styles.validate();
    final int n = styles.variantStart.length;
    final int poolLen = styles.variantPool.length;
    final ByteBuffer buf =
        ByteBuffer.allocate(4 + n * 4 + n * 2 + n * 2 + 4 + poolLen * 4).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(n);
    for (int i : styles.variantStart) buf.putInt(i);
    // Validation above guarantees these casts keep the full value.
    for (int i : styles.variantCount) buf.putShort((short) i);
    for (int i : styles.activeVariant) buf.putShort((short) i);
    buf.putInt(poolLen);
    for (int i : styles.variantPool) buf.putInt(i);
    return buf.array();
  }
}
