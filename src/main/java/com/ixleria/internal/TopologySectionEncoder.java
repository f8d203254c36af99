package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Emits the {@code TOPOLOGY} section: the column-major scene tree, one array per field,
 * indexed by node.
 */
public final class TopologySectionEncoder {

  /** Parent value of the root node. */
  public static final int ROOT_PARENT = -1;

  /**
   * The TOPOLOGY section columns.
   *
   * @param parentIndex node → parent index; the root's value is {@link #ROOT_PARENT}
   * @param childStart start of each node's child range
   * @param childCount size of each node's child range (0 = leaf)
   * @param typeId type id per node, u16 values stored one per int
   * @param flags flags per node, u16 values stored one per int
   */
  public record TopologyColumns(
      int[] parentIndex, int[] childStart, int[] childCount, int[] typeId, int[] flags) {
    public int nodeCount() { return parentIndex.length; }
    public int[] getParentIndex() { return parentIndex; }
    public int[] getChildStart() { return childStart; }
    public int[] getChildCount() { return childCount; }

    /**
     * Rules: equal column lengths, node 0 is the root, every parent index is below its child's,
     * child ranges are non-negative and inside nodeCount, and typeId and flags fit in u16.
     */
    void validate() {
      final int n = parentIndex.length;
      if (childStart.length != n || childCount.length != n
          || typeId.length != n || flags.length != n) {
        throw new ContainerFormat.AbiException(
            "ABI_TOPOLOGY_COLUMN_LENGTHS", "TOPOLOGY column lengths disagree");
      }
      // With n = 0 the loop does not run, so an empty table passes and encodes as just its count.
      for (int i = 0; i < n; i++) {
        if (i == 0) {
          if (parentIndex[i] != ROOT_PARENT) {
            throw new ContainerFormat.AbiException("ABI_TOPOLOGY_ROOT",
                "TOPOLOGY node 0 must be the root (parent -1)");
          }
        } else if (parentIndex[i] < 0 || parentIndex[i] >= i) {
          // Every parent must precede its children.
          throw new ContainerFormat.AbiException("ABI_TOPOLOGY_PARENT_ORDER",
              "TOPOLOGY node " + i + " has parent " + parentIndex[i]
                  + "; parents must precede their children");
        }
        if (childStart[i] < 0 || childCount[i] < 0) {
          throw new ContainerFormat.AbiException("ABI_TOPOLOGY_NEGATIVE_RANGE",
              "TOPOLOGY node " + i + " has a negative child range");
        }
        // Summed as long so that, e.g., start Integer.MAX_VALUE plus count 1 cannot wrap negative
        // and pass. A leaf's childStart is only checked for being non-negative.
        if (childCount[i] > 0 && (long) childStart[i] + childCount[i] > n) {
          throw new ContainerFormat.AbiException("ABI_TOPOLOGY_CHILD_OVERRUN",
              "TOPOLOGY node " + i + " child range overruns nodeCount");
        }
        // The two u16 columns ride int[] and nothing but this range test keeps an
        // out-of-range value from becoming a truncated short on the wire.
        if ((typeId[i] & ~0xFFFF) != 0 || (flags[i] & ~0xFFFF) != 0) {
          throw new ContainerFormat.AbiException("ABI_TOPOLOGY_U16",
              "TOPOLOGY node " + i + " typeId/flags exceed u16");
        }
      }
    }
  }

  public static byte[] encode(TopologyColumns topology) {
    // Validation runs before allocation, so a bad table never reaches the short casts below.
    topology.validate();
    final int n = topology.parentIndex.length;
    // nodeCount + three u32 columns + two u16 columns.
    final ByteBuffer buf =
        ByteBuffer.allocate(4 + n * 4 + n * 4 + n * 4 + n * 2 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(n);
    for (int i : topology.parentIndex) buf.putInt(i);
    for (int i : topology.childStart) buf.putInt(i);
    for (int i : topology.childCount) buf.putInt(i);
    for (int i : topology.typeId) buf.putShort((short) i);
    for (int i : topology.flags) buf.putShort((short) i);
    return buf.array();
  }
}
