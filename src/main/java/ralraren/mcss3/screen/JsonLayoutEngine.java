package ralraren.mcss3.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixleria.internal.AnimatedLayoutNode;
import com.ixleria.internal.CssValue;
import com.ixleria.internal.RgbaColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON layout engine's static helpers: the repeat index of the node being rendered, the switch that shows
 * entrance animations at their end state, animation state by layout or class, element lookup and hit tests on the
 * layout JSON (whose coordinates are root-absolute), and CSS colours.
 */
public final class JsonLayoutEngine {
    /** The repeat instance the render walk is in on this thread; -1 outside any repeat. */
    private static final ThreadLocal<int[]> REPEAT_INDEX = ThreadLocal.withInitial(() -> new int[] {-1});
    /**
     * Volatile, so a change made on one thread is seen by the render thread.
     */
    private static volatile boolean suppressEntranceAnim;
    private static final Pattern FUNCTION = Pattern.compile("(rgba?|hsla?)\\s*\\((.*)\\)");
    /**
     * Numbers are found anywhere in the body, so commas, spaces and slashes all count as
     * separators. "255 0 0 / 50%" yields four arguments.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)(%?)");

    private JsonLayoutEngine() {}

    /** A drag target: its classes, drag key and box. */
    public record DragHit(String[] classes, String key, int x, int y, int w, int h) {}

    public static int currentRepeatIndex() {
        return REPEAT_INDEX.get()[0];
    }

    /** Sets the current repeat index and returns the previous one, to be swapped back. */
    public static int swapCurrentRepeatIndex(int index) {
        // The cell is changed in place, so the value stays per thread. Nested repeats restore it:
        // the outer sets 2, the inner swap(0) returns 2, and the caller swaps 2 back afterwards.
        int[] cell = REPEAT_INDEX.get();
        int previous = cell[0];
        cell[0] = index;
        return previous;
    }

    public static void setSuppressEntranceAnim(boolean suppress) {
        suppressEntranceAnim = suppress;
    }

    public static boolean isSuppressEntranceAnim() {
        return suppressEntranceAnim;
    }

    public static void clearAnimStateForTree(JsonObject layout) {
        AnimatedLayoutNode.clearForLayout(layout);
    }

    public static void clearAnimStateForClass(JsonObject layout, String className) {
        AnimatedLayoutNode.clearForClass(className);
    }

    /** {x, y, w, h} of the first element (depth first) carrying the class, or null. */
    public static int[] findElementByClass(JsonObject node, String className) {
        if (node == null) return null;
        if (node.has("classes") && node.get("classes").isJsonArray()) {
            for (JsonElement c : node.getAsJsonArray("classes")) {
                if (c.isJsonPrimitive() && c.getAsString().equals(className)) {
                    return new int[] {intOf(node, "x"), intOf(node, "y"), intOf(node, "w"), intOf(node, "h")};
                }
            }
        }
        for (JsonObject child : children(node)) {
            int[] hit = findElementByClass(child, className);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Whether a visible clickable element covers (x, y); visibility is asked of the handler. */
    public static boolean hasClickableAt(JsonObject node, int x, int y, JsonLayoutHandler handler) {
        if (node == null) return false;
        if (node.has("visibleKey") && handler != null) {
            Boolean visible = handler.getDynamicBool(classesOf(node), node.get("visibleKey").getAsString(), true);
            // Only an explicit false hides the node, and with it the whole subtree. A null answer
            // counts as visible.
            if (visible != null && !visible) return false;
        }
        if (node.has("clickable") && node.get("clickable").getAsBoolean()) {
            int nx = intOf(node, "x"), ny = intOf(node, "y");
            // The right and bottom edges are exclusive, so x == nx + w misses.
            if (x >= nx && y >= ny && x < nx + intOf(node, "w") && y < ny + intOf(node, "h")) return true;
        }
        for (JsonObject child : children(node)) {
            if (hasClickableAt(child, x, y, handler)) return true;
        }
        return false;
    }

    private static int intOf(JsonObject node, String key) {
        JsonElement e = node.get(key);
        // A missing or non-numeric coordinate reads as 0.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
    }

    private static String[] classesOf(JsonObject node) {
        if (!node.has("classes") || !node.get("classes").isJsonArray()) return new String[0];
        JsonArray a = node.getAsJsonArray("classes");
        String[] out = new String[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsString();
        return out;
    }

    private static List<JsonObject> children(JsonObject node) {
        List<JsonObject> out = new ArrayList<>();
        if (node.has("children") && node.get("children").isJsonArray()) {
            for (JsonElement c : node.getAsJsonArray("children")) {
                if (c.isJsonObject()) out.add(c.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * A CSS colour as ARGB: a name, {@code #hex} (3, 4, 6 or 8 digits) or rgb()/rgba()/hsl()/hsla();
     * black when it can't be read, as {@link RgbaColor} does.
     */
    public static int parseCSSColor(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Matcher f = FUNCTION.matcher(v);
        RgbaColor c = f.matches() ? RgbaColor.parseFunction(f.group(1), arguments(f.group(2))) : RgbaColor.parse(v);
        // Each channel must fit in 8 bits. Opaque red (a=255, r=255) gives 0xFFFF0000, a negative
        // int.
        return c.a() << 24 | c.r() << 16 | c.g() << 8 | c.b();
    }

    /** Whether {@link #parseCSSColor} reads the value as a colour rather than falling back to black. */
    public static boolean isValidCSSColor(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("#")) return v.matches("#([0-9a-f]{3,4}|[0-9a-f]{6}|[0-9a-f]{8})");
        Matcher f = FUNCTION.matcher(v);
        // Only the argument count is checked here, not the ranges.
        if (f.matches()) return arguments(f.group(2)).size() >= 3;
        // The name is checked on its own because unreadable input also comes back as BLACK.
        return v.equals("black") || RgbaColor.parse(v) != RgbaColor.BLACK;
    }

    private static List<CssValue> arguments(String body) {
        List<CssValue> args = new ArrayList<>();
        Matcher m = NUMBER.matcher(body);
        while (m.find()) {
            // Group 1 holds no minus sign, so the sign is taken from the whole match. "-12.5%"
            // gives 12.5, then -12.5, as a percentage.
            float n = Float.parseFloat(m.group(1)) * (m.group().startsWith("-") ? -1 : 1);
            args.add(m.group(2).isEmpty() ? CssValue.fromNumber(n) : CssValue.fromPercentage(n));
        }
        return args;
    }
}
