package com.ixleria.internal;

import java.util.Arrays;

/**
 * Maps each table slot to the node index assigned to it. Every change returns a new
 * instance.
 */
final class NodeTable {
  /** Marks a free slot. */
  static final int NONE = -1;

  /** {@code node[slot]} → the node index assigned that slot, {@link #NONE} if free. */
  private final int[] node;

  /** The slot count carried with the table. */
  private final int count;

  /**
   * The array is kept as given, not copied.
   */
  private NodeTable(final int[] node, final int count) {
    this.node = node;
    this.count = count;
  }

  /** A table of the given length with every slot free. */
  static NodeTable createFilled(final int length) {
    final int[] node = new int[length];
    Arrays.fill(node, NONE);
    return new NodeTable(node, length);
  }

  /** The same slot array with a different count. */
  NodeTable withCount(final int count) {
    // The new table shares the slot array, so writes through getNode on either table show in both.
    return new NodeTable(node, count);
  }

  /** The underlying slot array, not a copy. */
  int[] getNode() {
    return node;
  }

  /**
   * Builds a table whose slot {@code i} holds what old slot {@code perm[i]} held.
   *
   * @return the remapped table, with {@code perm.length} slots
   */
  NodeTable remap(final int[] perm) {
    // Every perm entry must be a valid old slot, or an ArrayIndexOutOfBoundsException is thrown.
    // Entries may repeat or skip slots. For example, node {7, NONE, 3} with perm {2, 0} gives {3,
    // 7}.
    final int[] remapped = new int[perm.length];
    for (int i = 0; i < perm.length; i++) {
      remapped[i] = node[perm[i]];
    }
    // The count is reset to the new length whatever the old count was.
    return new NodeTable(remapped, perm.length);
  }
}
