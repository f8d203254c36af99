/*
 * Checks that thumbnail URLs come out in the caller's quality order, and that a bad id or order
 * throws IllegalArgumentException.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.ThumbnailUrls.ThumbnailQuality;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ThumbnailUrlsTest {
    /**
     * An 11-character id; other lengths, and a slash, count as invalid.
     */
    private static final String ID = "abcdefghijk";

    @Test
    void buildsUrlsInTheRequestedOrder() {
        assertEquals(List.of(
                        "https://i.ytimg.com/vi/abcdefghijk/mqdefault.jpg",
                        "https://i.ytimg.com/vi/abcdefghijk/maxresdefault.jpg",
                        "https://i.ytimg.com/vi/abcdefghijk/default.jpg"),
                ThumbnailUrls.thumbnailUrls(ID, List.of(ThumbnailQuality.MEDIUM, ThumbnailQuality.MAXRES, ThumbnailQuality.DEFAULT)));
    }

    @Test
    void rejectsInvalidIdsAndOrders() {
        List<ThumbnailQuality> order = List.of(ThumbnailQuality.HIGH);
        // null, too short, containing a slash and twelve characters all throw; each id is passed
        // as the failure message.
        for (String bad : new String[] {null, "short", "abc/efghijk", ID + "x"}) {
            assertThrows(IllegalArgumentException.class, () -> ThumbnailUrls.thumbnailUrls(bad, order), bad);
        }
        // An order that is null, empty or holds a null throws as well.
        assertThrows(IllegalArgumentException.class, () -> ThumbnailUrls.thumbnailUrls(ID, null));
        assertThrows(IllegalArgumentException.class, () -> ThumbnailUrls.thumbnailUrls(ID, List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> ThumbnailUrls.thumbnailUrls(ID, Arrays.asList(ThumbnailQuality.HIGH, null)));
    }
}
