/*
 * Checks RgbaColor parsing of hex and named colors and of rgb, rgba, hsl and hsla functions, with
 * BLACK returned instead of an error for bad input. Channels are clamped to 0..255, alpha numbers
 * in 0..1 and percentages both scale to 0..255 with the fraction dropped, and function names
 * ignore case.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RgbaColorTest {

    /** Numbers become NUMBER values; CssValue arguments pass through. */
    private static RgbaColor fn(String name, Object... args) {
        List<CssValue> values = new ArrayList<>();
        for (Object a : args) {
            values.add(a instanceof CssValue v ? v : CssValue.fromNumber(((Number) a).floatValue()));
        }
        return RgbaColor.parseFunction(name, values);
    }

    @Test
    void parsesHexAndNamedColorsAndFallsBackToBlack() {
        // Three-digit hex doubles each digit; four digits add alpha.
        assertEquals(new RgbaColor(0xAA, 0xBB, 0xCC, 0xFF), RgbaColor.parse("#abc"));
        assertEquals(new RgbaColor(0xAA, 0xBB, 0xCC, 0xDD), RgbaColor.parse("#ABCD"));
        assertEquals(new RgbaColor(10, 11, 12, 0xFF), RgbaColor.parse("#0a0b0c"));
        // Eight digits are RRGGBBAA.
        assertEquals(new RgbaColor(10, 11, 12, 0x80), RgbaColor.parse("#0a0b0c80"));
        // Names are trimmed and matched ignoring case.
        assertEquals(new RgbaColor(255, 0, 0, 255), RgbaColor.parse("  Red "));
        // Null, empty, bad digits, a five-digit hex and an unlisted name all give BLACK.
        for (String bad : new String[] {null, "", "#ggg", "#12345", "chartreuse"}) {
            assertEquals(RgbaColor.BLACK, RgbaColor.parse(bad), bad);
        }
    }

    @Test
    void parsesColorFunctions() {
        // 300 is clamped to 255 and -5 to 0.
        assertEquals(new RgbaColor(255, 0, 10, 255), fn("RGB", 300, -5, 10));
        // Too few arguments give BLACK.
        assertEquals(RgbaColor.BLACK, fn("rgb", 1, 2));
        // 0.5 x 255 = 127.5, stored as 127.
        assertEquals(new RgbaColor(1, 2, 3, 127), fn("rgba", 1, 2, 3, 0.5));
        assertEquals(new RgbaColor(1, 2, 3, 127), fn("rgba", 1, 2, 3, CssValue.fromPercentage(50)));
        // An alpha of 7 is clamped to 255.
        assertEquals(new RgbaColor(1, 2, 3, 255), fn("rgba", 1, 2, 3, 7));
        assertEquals(new RgbaColor(1, 2, 3, 255), fn("rgba", 1, 2, 3)); // read as opaque rgb
        // Saturation and lightness are plain numbers on a 0..100 scale.
        assertEquals(new RgbaColor(255, 0, 0, 255), fn("hsl", 0, 100, 50));
        assertEquals(new RgbaColor(0, 0, 255, 255), fn("hsl", 240, 100, 50));
        // Lightness 100 gives white whatever the hue.
        assertEquals(RgbaColor.WHITE, fn("hsl", 77, 0, 100));
        assertEquals(new RgbaColor(255, 0, 0, 127), fn("hsla", 0, 100, 50, 0.5));
        assertEquals(new RgbaColor(255, 0, 0, 255), fn("hsla", 0, 100, 50));
        // percentages: channels and alpha of every form read 100% as full
        assertEquals(new RgbaColor(255, 0, 0, 255), fn("rgb", CssValue.fromPercentage(100), 0, CssValue.fromPercentage(0)));
        assertEquals(new RgbaColor(255, 0, 0, 127), fn("hsla", 0, 100, 50, CssValue.fromPercentage(50)));
        // An unknown function name gives BLACK.
        assertEquals(RgbaColor.BLACK, fn("cmyk", 1, 2, 3, 4));
    }
}
