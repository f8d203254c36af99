/*
 * Says how a compound selector relates to the one before it; NONE means no combinator was written.
 */
package com.ixleria.internal;

public enum Combinator { NONE, DESCENDANT, CHILD, ADJACENT_SIBLING, GENERAL_SIBLING }
