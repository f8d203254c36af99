/*
 * Holds shared constants. SIZE_UNKNOWN (-1) marks a size or count that is not known.
 */
package com.ixleria.internal;

public interface StreamConstants
{
    long SIZE_UNKNOWN = -1;
}
