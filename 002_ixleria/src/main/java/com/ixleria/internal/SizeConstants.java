/*
 * Shared sentinel value, -1, marking a size that is not known.
 */
package com.ixleria.internal;

public interface SizeConstants {
    long SIZE_UNKNOWN = -1L;
}
