package ralraren.mcss3.screen;

import com.ixleria.internal.CssValue;
import com.ixleria.internal.RgbaColor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON layout engine's static helpers.
 */
public final class JsonLayoutEngine {
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)(%?)");

    private JsonLayoutEngine() {}

    /**
     * A CSS colour as ARGB: a name, {@code #hex} (3, 4, 6 or 8 digits) or rgb()/rgba()/hsl()/hsla();
     * black when it can't be read, as {@link RgbaColor} does.
     */
    public static int parseCSSColor(String value) {
        String v = value == null ? "" : value.trim();
        int open = v.indexOf('(');
        RgbaColor c;
        if (open > 0 && v.endsWith(")")) {
            List<CssValue> args = new ArrayList<>();
            Matcher m = NUMBER.matcher(v.substring(open + 1, v.length() - 1));
            while (m.find()) {
                float n = Float.parseFloat(m.group(1)) * (m.group().startsWith("-") ? -1 : 1);
                args.add(m.group(2).isEmpty() ? CssValue.fromNumber(n) : CssValue.fromPercentage(n));
            }
            c = RgbaColor.parseFunction(v.substring(0, open).trim(), args);
        } else {
            c = RgbaColor.parse(v);
        }
        return c.a() << 24 | c.r() << 16 | c.g() << 8 | c.b();
    }
}
