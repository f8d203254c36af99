package com.ixleria.internal;

/**
 * One entry of a tar archive read by {@link TarReader}: its path (long names already joined) and whether it is a
 * directory.
 */
public final class TarItem {
    /**
     * '5' is the ustar type flag for a directory.
     */
    private static final byte TYPE_DIRECTORY = '5';

    private final String name;
    private final byte type;

    TarItem(String name, byte type) {
        this.name = name;
        this.type = type;
    }

    /** The entry's path inside the archive, {@code /}-separated. */
    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        // A trailing slash also marks a directory, whatever the type byte says.
        return type == TYPE_DIRECTORY || name.endsWith("/");
    }
}
