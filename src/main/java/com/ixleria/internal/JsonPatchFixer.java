/*
 * Proposes JSON Patch operations for validator issues without changing the document. suggestFixes
 * sends UNKNOWN_PROPERTY issues to suggestRename and TYPE_MISMATCH issues to suggestTruncation.
 * suggestRename finds the nearest LayoutSchema name by case-insensitive Levenshtein distance and
 * emits a move or a remove. suggestTruncation reads the offending value through resolvePointer and
 * emits a replace.
 */
package com.ixleria.internal;

import ralraren.mcss3.ir.compiler.LayoutSchema;
import ralraren.mcss3.ir.compiler.LayoutValidator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * layout-compiler JSON diagnostics に対する修正案の生成。
 *
 * <p>{@link LayoutValidator} の各診断に対して「そこをどう直すか」の
 * <b>修正案（JSON Patch / RFC 6902）</b> を自動案出する。修正の適用は行わない。
 *
 * <h2>対象診断</h2>
 * <ul>
 *   <li>{@code UNKNOWN_PROPERTY} → 既知 property への <b>move 候補</b>
 *       （編集距離が小さい場合）または <b>remove 候補</b></li>
 *   <li>{@code TYPE_MISMATCH}（整数位置で小数が来たケース）→ 整数への
 *       <b>truncation replace</b> 候補</li>
 * </ul>
 */
public final class JsonPatchFixer {

    /** RFC 6902 の1操作。元 JSON におけるポインタを保持する。 */
    public record Fix(String code, String path, String reason, JsonObject patch) {
        /**
         * getOp reads "op" from the patch, which every Fix built here sets; getPath is the issue's
         * pointer, so for a move it is the source, not the target.
         */
        public String getOp()       { return patch.get("op").getAsString(); }
        public String getPath()     { return path; }
        public String getReason()   { return reason; }
    }

    /** 編集距離がこの上限以下のときのみ rename を提案する。 */
    public static final int MAX_RENAME_DISTANCE = 2;

    /** issues から {@link Fix} 列を生成する。該当しない issue は出力を生成しない。 */
    public static List<Fix> suggestFixes(JsonObject root, List<LayoutValidator.Issue> issues) {
        List<Fix> out = new ArrayList<>();
        // A null root or issue list yields an empty result instead of an exception.
        if (root == null || issues == null) return out;
        for (LayoutValidator.Issue issue : issues) {
            switch (issue.code()) {
                case "UNKNOWN_PROPERTY" -> suggestRename(issue, out);
                case "TYPE_MISMATCH"    -> suggestTruncation(root, issue, out);
                default -> { }
            }
        }
        return out;
    }

    // ── UNKNOWN_PROPERTY → rename (最近傍) or remove fallback ────────────

    private static void suggestRename(LayoutValidator.Issue issue, List<Fix> out) {
        String observed = issue.actual();
        String bestName = null;
        int bestDist = Integer.MAX_VALUE;
        // Ties keep the first schema name met, because only a strictly smaller distance replaces
        // bestName.
        for (String known : LayoutSchema.names()) {
            int d = editDistance(observed.toLowerCase(Locale.ROOT), known.toLowerCase(Locale.ROOT));
            if (d < bestDist) {
                bestDist = d;
                bestName = known;
            }
        }

        // Distance 0 means the names differ only in case, so no move is offered and the remove
        // below is used. For example, "widht" against "width" costs 2 substitutions, so it gives a
        // move.
        if (bestName != null && bestDist > 0 && bestDist <= MAX_RENAME_DISTANCE) {
            String parentPath = parentPointer(issue.path());
            JsonObject patch = new JsonObject();
            patch.addProperty("op", "move");
            patch.addProperty("from", issue.path());
            // The target stays beside the original under the same parent, e.g. "/a/widht" becomes
            // "/a/width".
            patch.addProperty("path", parentPath + "/" + bestName);
            out.add(new Fix(issue.code(), issue.path(),
                    "'" + observed + "' は既知 property '" + bestName + "' と編集距離 "
                            + bestDist + " — 綴り違いの可能性が高い", patch));
            return;
        }

        JsonObject patch = new JsonObject();
        patch.addProperty("op", "remove");
        patch.addProperty("path", issue.path());
        out.add(new Fix(issue.code(), issue.path(),
                "'" + observed + "' は compiler が読まないため、削除しても描画は変わらない", patch));
    }

    // ── TYPE_MISMATCH (integer位置に小数) → truncation replace ──

    private static void suggestTruncation(JsonObject root, LayoutValidator.Issue issue,
                                          List<Fix> out) {
        // Only issues whose expected type starts with "integer" are handled; other mismatches add
        // nothing.
        if (!issue.expected().startsWith("integer")) return;
        JsonElement at = resolvePointer(root, issue.path());
        if (at == null || !at.isJsonPrimitive() || !at.getAsJsonPrimitive().isNumber()) return;

        double actual = at.getAsDouble();
        // A value equal to its rounding, such as 3.0, is already whole, so no replace is proposed.
        if (actual == Math.rint(actual)) return; // 既に整数値

        // The cast drops the fraction toward zero: 2.7 gives 2 and -2.7 gives -2.
        long truncated = (long) actual;
        JsonObject patch = new JsonObject();
        patch.addProperty("op", "replace");
        patch.addProperty("path", issue.path());
        patch.add("value", new JsonPrimitive(truncated));
        out.add(new Fix(issue.code(), issue.path(),
                "compiler は getAsInt で " + actual + " を " + truncated + " に切り捨ててい"
                        + "る — 明示しても描画は変わらない",
                patch));
    }

    // ── JSON Pointer ヘルパー ───────────────────────────────

    private static String parentPointer(String pointer) {
        int slash = pointer.lastIndexOf('/');
        // A pointer such as "/width" has its slash at index 0, so the parent is the root "".
        if (slash <= 0) return "";
        return pointer.substring(0, slash);
    }

    static JsonElement resolvePointer(JsonObject root, String pointer) {
        // A null or empty pointer addresses the whole document.
        if (pointer == null || pointer.isEmpty()) return root;
        JsonElement cursor = root;
        // The leading "/" is dropped, and limit -1 keeps trailing empty tokens.
        for (String rawToken : pointer.substring(1).split("/", -1)) {
            // "~1" is decoded before "~0", so "~01" becomes "~1" and not "/".
            String token = rawToken.replace("~1", "/").replace("~0", "~");
            if (cursor == null) return null;
            if (cursor.isJsonObject()) {
                cursor = cursor.getAsJsonObject().get(token);
            } else if (cursor.isJsonArray()) {
                try {
                    int idx = Integer.parseInt(token);
                    JsonArray arr = cursor.getAsJsonArray();
                    // An out-of-range index resolves to null, and a non-numeric token returns
                    // null.
                    cursor = (idx >= 0 && idx < arr.size()) ? arr.get(idx) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return cursor;
    }

    // ── レーベンシュタイン編集距離 ────────────────────

    static int editDistance(String a, String b) {
        // Uses two rows of the dynamic-programming table instead of the full matrix.
        int la = a.length(), lb = b.length();
        if (la == 0) return lb;
        if (lb == 0) return la;
        int[] prev = new int[lb + 1];
        int[] curr = new int[lb + 1];
        // The first row is the cost of building each prefix of b from an empty string.
        for (int j = 0; j <= lb; j++) prev[j] = j;
        for (int i = 1; i <= la; i++) {
            curr[0] = i;
            for (int j = 1; j <= lb; j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                // Takes the cheapest of insertion, deletion and substitution, where a matching
                // character costs 0.
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            // After the swap, prev holds the row just finished, which is why prev[lb] is returned.
            int[] tmp = prev; prev = curr; curr = tmp;
        }
        return prev[lb];
    }
}
