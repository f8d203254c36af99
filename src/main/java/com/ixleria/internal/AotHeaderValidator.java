package com.ixleria.internal;

/**
 * Validates an AOT snapshot header against the expected ABI version, schema
 * version and source hash.
 */
public final class AotHeaderValidator {

    /** The expected magic value as a uint32. */
    public static final long MAGIC = 1414480182L;

    /** Length in bytes of a sourceHash (a raw SHA-256 digest). */
    public static final int SOURCE_HASH_BYTES = 32;

    /** Status determined by validating a snapshot header. */
    public enum AotStatus {
        /** Snapshot validated. */
        AOT_ACCEPTED,
        /** No snapshot present. */
        AOT_ABSENT,
        /** Bytes present but magic mismatch. */
        AOT_MAGIC_MISMATCH,
        /** abiVersion mismatch. */
        AOT_ABI_MISMATCH,
        /** declaredLength != actualLength. */
        AOT_TRUNCATED,
        /** schemaVersion mismatch. */
        AOT_SCHEMA_MISMATCH,
        /** sourceHash differs from the expected hash. */
        AOT_SOURCE_CHANGED
    }

    /** A parsed AOT snapshot header. */
    public record AotHeader(boolean present, long magic, long abiVersion,
            long schemaVersion, long declaredLength, long actualLength, String sourceHash) {
        /** Whether a snapshot is present. */
        public boolean isPresent() { return present; }
        /** The magic value. */
        public long getMagic() { return magic; }
        /** The ABI version. */
        public long getAbiVersion() { return abiVersion; }
        /** The schema version. */
        public long getSchemaVersion() { return schemaVersion; }
        /** Declared payload length. */
        public long getDeclaredLength() { return declaredLength; }
        /** Actual payload length. */
        public long getActualLength() { return actualLength; }
        /** The sourceHash this snapshot was built for. */
        public String getSourceHash() { return sourceHash; }
    }

    /**
     * Validates a snapshot header, returning the status of the first check
     * that fails: presence, magic, abiVersion, length, schemaVersion, then
     * sourceHash.
     */
    public static AotStatus validate(AotHeader candidate, long abiVersion,
            long schemaVersion, String sourceHash) {
        // A non-present header returns here before any other field is read, so its remaining
        // fields need not hold meaningful values.
        boolean absent = !candidate.isPresent();
        if (absent) {
            return AotStatus.AOT_ABSENT;
        }
        // MAGIC is a uint32 held in a long, so values above Integer.MAX_VALUE compare without sign
        // extension.
        boolean magicMatch = candidate.getMagic() == MAGIC;
        if (!magicMatch) {
            return AotStatus.AOT_MAGIC_MISMATCH;
        }
        boolean abiMatch = candidate.getAbiVersion() == abiVersion;
        if (!abiMatch) {
            return AotStatus.AOT_ABI_MISMATCH;
        }
        // The length check runs before the schema and hash checks, so a truncated snapshot reports
        // AOT_TRUNCATED even when its schema also differs.
        boolean lengthMatch = candidate.getDeclaredLength() == candidate.getActualLength();
        if (!lengthMatch) {
            return AotStatus.AOT_TRUNCATED;
        }
        boolean schemaMatch = candidate.getSchemaVersion() == schemaVersion;
        if (!schemaMatch) {
            return AotStatus.AOT_SCHEMA_MISMATCH;
        }
        // A null candidate hash throws NullPointerException here, while a null expected hash
        // yields AOT_SOURCE_CHANGED. The comparison is case-sensitive, so both hash strings must
        // agree in letter case.
        boolean hashMatch = candidate.getSourceHash().equals(sourceHash);
        if (!hashMatch) {
            return AotStatus.AOT_SOURCE_CHANGED;
        }
        return AotStatus.AOT_ACCEPTED;
    }
}
