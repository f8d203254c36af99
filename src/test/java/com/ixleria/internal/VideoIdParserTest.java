/*
 * Checks that extractVideoId finds the id in short links, watch queries, and embed, v and shorts
 * paths. It accepts http or https, any letter case in the scheme and host, surrounding blanks,
 * extra parameters and fragments. Every other input gives Optional.empty rather than an exception.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import org.junit.jupiter.api.Test;

class VideoIdParserTest {
    /**
     * Eleven characters ending in '_', so underscore has to be in the accepted set.
     */
    private static final String ID = "dQw4w9WgXc_";

    @Test
    void extractsTheIdFromEachAcceptedUrlForm() {
        for (String url : new String[] {
                "https://youtu.be/" + ID,
                "  http://youtu.be/" + ID + "?t=42  ",
                "https://www.youtube.com/watch?v=" + ID,
                "https://m.youtube.com/watch?feature=share&v=" + ID + "&t=1#x",
                "HTTPS://MUSIC.YOUTUBE.COM/watch?v=" + ID,
                "https://youtube.com/embed/" + ID + "/",
                "https://www.youtube.com/v/" + ID,
                "https://youtube.com/shorts/" + ID + "?si=abc"}) {
            assertEquals(Optional.of(ID), VideoIdParser.extractVideoId(url), url);
        }
    }

    @Test
    void refusesOtherHostsAndMalformedIds() {
        // This covers null and blank input and a bare id with no URL. ID.substring(1) has 10
        // characters and ID + "X" has 12, so the length must be exactly 11. "vv=" shows that the
        // parameter name is matched whole. Another host and the ftp scheme are also refused.
        for (String url : new String[] {
                null, "   ", ID,
                "https://youtu.be/" + ID.substring(1),
                "https://youtu.be/" + ID + "X",
                "https://www.youtube.com/watch?vv=" + ID,
                "https://www.youtube.com/watch?v=dQw4w9WgXc!",
                "https://evil.example/watch?v=" + ID,
                "ftp://youtu.be/" + ID}) {
            // String.valueOf gives the null case a printable message.
            assertEquals(Optional.empty(), VideoIdParser.extractVideoId(url), String.valueOf(url));
        }
    }
}
