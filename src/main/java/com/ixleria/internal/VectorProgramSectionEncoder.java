package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Emits the {@code VECTOR_PROGRAM} section: per-op columns plus the shared word array,
 * written column-major. The ink-bound columns are written as given; nothing is recomputed.
 */
public final class VectorProgramSectionEncoder {

  /**
   * The VECTOR_PROGRAM section columns. The per-op columns run parallel.
   *
   * @param opStart each op's start word in {@code word}, u32
   * @param opLength each op's word count, u32
   * @param strokeWidth each op's stroke width, u32
   * @param inkMinX each op's ink extent, minimum x
   * @param inkMinY each op's ink extent, minimum y
   * @param inkMaxX each op's ink extent, maximum x
   * @param inkMaxY each op's ink extent, maximum y
   * @param word the program words of all ops
   */
  public record VectorProgramColumns(
      int[] opStart, int[] opLength, int[] strokeWidth,
      int[] inkMinX, int[] inkMinY, int[] inkMaxX, int[] inkMaxY, int[] word) {
    public int opCount() { return opStart.length; }
    public int getOpCount() { return opStart.length; }
    public int[] getOpStart() { return opStart; }
    public int[] getOpLength() { return opLength; }
    public int[] getStrokeWidth() { return strokeWidth; }
    public int[] getInkMinX() { return inkMinX; }
    public int[] getInkMinY() { return inkMinY; }
    public int[] getInkMaxX() { return inkMaxX; }
    public int[] getInkMaxY() { return inkMaxY; }
    public int[] getWord() { return word; }

    /**
     * Only the three u32 columns are range-checked. Ink bounds and words may hold any int, and the
     * word count is not tied to the op count.
     */
    void validate() {
      final int n = opStart.length;
      // These columns are u32 on the wire; a negative int is outside that range.
      for (int i = 0; i < opStart.length; i++) {
        if (opStart[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_VECTOR_PROGRAM_U32_RANGE",
              "VECTOR_PROGRAM opStart[" + i + "] = " + opStart[i] + " is outside the u32 column range");
        }
      }
      for (int i = 0; i < opLength.length; i++) {
        if (opLength[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_VECTOR_PROGRAM_U32_RANGE",
              "VECTOR_PROGRAM opLength[" + i + "] = " + opLength[i] + " is outside the u32 column range");
        }
      }
      for (int i = 0; i < strokeWidth.length; i++) {
        if (strokeWidth[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_VECTOR_PROGRAM_U32_RANGE",
              "VECTOR_PROGRAM strokeWidth[" + i + "] = " + strokeWidth[i] + " is outside the u32 column range");
        }
      }
      // The column lengths are compared only after the range loops, so a range error is reported
      // first.
      if (opLength.length != n || strokeWidth.length != n
          || inkMinX.length != n || inkMinY.length != n
          || inkMaxX.length != n || inkMaxY.length != n) {
        throw new ContainerFormat.AbiException("ABI_VECTOR_COLUMN_LENGTHS",
            "VECTOR_PROGRAM column lengths disagree");
      }
    }
  }

  public static byte[] encode(final VectorProgramColumns program) {
    program.validate();
    final int n = program.opStart.length;
    // opCount + seven u32 columns, then wordCount + words.
    final ByteBuffer buf =
        ByteBuffer.allocate(4 + n * 28 + 4 + program.word.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(n);
    // Column-major: all opStart values, then all opLength values, and so on. A reader uses the
    // leading count to find each column.
    for (final int v : program.opStart) buf.putInt(v);
    for (final int v : program.opLength) buf.putInt(v);
    for (final int v : program.strokeWidth) buf.putInt(v);
    for (final int v : program.inkMinX) buf.putInt(v);
    for (final int v : program.inkMinY) buf.putInt(v);
    for (final int v : program.inkMaxX) buf.putInt(v);
    for (final int v : program.inkMaxY) buf.putInt(v);
    // The word count goes after the op columns, so the word array can be split from the columns.
    buf.putInt(program.word.length);
    for (final int v : program.word) buf.putInt(v);
    return buf.array();
  }
}
