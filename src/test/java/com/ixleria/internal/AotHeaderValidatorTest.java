/*
 * Feeds AotHeaderValidator.validate headers against expected ABI 2, schema 7 and hash "h", each
 * case breaking one check fewer than the one before, so the reported status shows the order of
 * checks: presence, magic, ABI, length, schema, source hash.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.AotHeaderValidator.AotHeader;
import com.ixleria.internal.AotHeaderValidator.AotStatus;
import org.junit.jupiter.api.Test;

class AotHeaderValidatorTest {
    private static final long M = AotHeaderValidator.MAGIC;

    private static AotStatus check(boolean present, long magic, long abi, long schema, long declared, long actual, String hash) {
        return AotHeaderValidator.validate(new AotHeader(present, magic, abi, schema, declared, actual, hash), 2, 7, "h");
    }

    @Test
    void reportsTheFirstFailingCheckInOrder() {
        assertEquals(AotStatus.AOT_ACCEPTED, check(true, M, 2, 7, 10, 10, "h"));
        // Absence is reported even though the declared and actual lengths differ.
        assertEquals(AotStatus.AOT_ABSENT, check(false, 0, 0, 0, 0, 1, null));
        assertEquals(AotStatus.AOT_MAGIC_MISMATCH, check(true, M + 1, 3, 8, 10, 9, "x"));
        assertEquals(AotStatus.AOT_ABI_MISMATCH, check(true, M, 3, 8, 10, 9, "x"));
        // length is checked before the schema version
        assertEquals(AotStatus.AOT_TRUNCATED, check(true, M, 2, 8, 10, 9, "x"));
        assertEquals(AotStatus.AOT_SCHEMA_MISMATCH, check(true, M, 2, 8, 10, 10, "x"));
        assertEquals(AotStatus.AOT_SOURCE_CHANGED, check(true, M, 2, 7, 10, 10, "H"));
    }
}
