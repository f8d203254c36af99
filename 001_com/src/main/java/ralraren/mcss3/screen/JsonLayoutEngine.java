package ralraren.mcss3.screen;

import com.ixleria.internal.CssValue;
import com.ixleria.internal.RgbaColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON layout engine's static helpers.
 */
public final class JsonLayoutEngine {
    private static final Pattern FUNCTION = Pattern.compile("(rgba?|hsla?)\\s*\\((.*)\\)");
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)(%?)");

    private JsonLayoutEngine() {}

    /**
     * A CSS colour as ARGB: a name, {@code #hex} (3, 4, 6 or 8 digits) or rgb()/rgba()/hsl()/hsla();
     * black when it can't be read, as {@link RgbaColor} does.
     */
    public static int parseCSSColor(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Matcher f = FUNCTION.matcher(v);
        RgbaColor c = f.matches() ? RgbaColor.parseFunction(f.group(1), arguments(f.group(2))) : RgbaColor.parse(v);
        return c.a() << 24 | c.r() << 16 | c.g() << 8 | c.b();
    }

    /** Whether {@link #parseCSSColor} reads the value as a colour rather than falling back to black. */
    public static boolean isValidCSSColor(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("#")) return v.matches("#([0-9a-f]{3,4}|[0-9a-f]{6}|[0-9a-f]{8})");
        Matcher f = FUNCTION.matcher(v);
        if (f.matches()) return arguments(f.group(2)).size() >= 3;
        return v.equals("black") || RgbaColor.parse(v) != RgbaColor.BLACK;
    }

    private static List<CssValue> arguments(String body) {
        List<CssValue> args = new ArrayList<>();
        Matcher m = NUMBER.matcher(body);
        while (m.find()) {
            float n = Float.parseFloat(m.group(1)) * (m.group().startsWith("-") ? -1 : 1);
            args.add(m.group(2).isEmpty() ? CssValue.fromNumber(n) : CssValue.fromPercentage(n));
        }
        return args;
    }
}
