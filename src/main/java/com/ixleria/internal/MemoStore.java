/*
 * Persists memos and the panel offset as one JSON file under the game directory. loadMemos reads
 * the file, hands older schemas to MemoMigration and pushes the saved offset into PanelOffset. It
 * then parses each memo on its own. saveMemos writes the current schema version, every memo and
 * the offset read back from PanelOffset, going through a temporary file. Both methods share the
 * file path and the ui and memo field names, so renaming a key in one needs the same change in the
 * other.
 */
package com.ixleria.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存層: Memo ↔ JSON ↔ ディスク。
 * config/manta/memos.json にメモ一覧とパネル位置を保存する。
 * 古いスキーマの移行は MemoMigration に任せる。
 */
public final class MemoStore {
    public static final int SCHEMA_VERSION = 1;
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Memo");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path memoFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("manta")
                .resolve("memos.json");
    }

    /** ディスクから全メモを読み込む。未生成・読めない・壊れている時は空リストを返す(クラッシュさせない)。
     * 副作用: schemaVersion が古い場合は MemoMigration 経由で移行し、PanelOffset(永続化レイアウト)も復元する。
     * 注意: 個別メモのパース失敗は該当 1 件だけスキップ(壊れ 1 件で全件消さない)。 */
    public static List<Memo> loadMemos() {
        Path file = memoFile();
        // A missing file is a normal first run: no warning is logged and the panel offset is left
        // untouched.
        if (!Files.exists(file)) return new ArrayList<>();
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("memos.json unreadable; starting empty", e);
            return new ArrayList<>();
        }
        JsonObject root;
        try {
            // getAsJsonObject throws when the top level is valid JSON but not an object, for
            // example an array, and the broad catch turns that into an empty list too.
            root = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            LOG.warn("memos.json malformed; starting empty", e);
            return new ArrayList<>();
        }

        // A file without schemaVersion counts as version 0, so it always goes through migration.
        int version = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 0;
        if (version < SCHEMA_VERSION) {
            // The returned object replaces root, and every later read, ui and memos included, uses
            // the migrated form.
            root = MemoMigration.migrate(root, version);
        } else if (version > SCHEMA_VERSION) {
            LOG.warn("memos.json schemaVersion={} is newer than supported {}; best-effort load",
                    version, SCHEMA_VERSION);
        }

        // The offset is restored only when ui is an object. A missing coordinate becomes 0, so a
        // file that holds only panelOffsetX still resets Y.
        if (root.has("ui") && root.get("ui").isJsonObject()) {
            JsonObject ui = root.getAsJsonObject("ui");
            PanelOffset.setPanelOffset(
                    ui.has("panelOffsetX") ? ui.get("panelOffsetX").getAsInt() : 0,
                    ui.has("panelOffsetY") ? ui.get("panelOffsetY").getAsInt() : 0);
        }

        List<Memo> out = new ArrayList<>();
        // A missing or non-array memos field yields an empty list rather than failing.
        JsonArray arr = root.has("memos") && root.get("memos").isJsonArray()
                ? root.getAsJsonArray("memos") : new JsonArray();
        for (JsonElement el : arr) {
            try {
                // Non-object entries such as strings or numbers are dropped silently. Only thrown
                // parse errors are logged.
                if (!el.isJsonObject()) continue;
                out.add(parseMemo(el.getAsJsonObject()));
            } catch (Exception e) {
                LOG.warn("skipping one corrupt memo entry", e);
            }
        }
        return out;
    }

    private static Memo parseMemo(JsonObject o) {
        // The id stays null when the key is absent or JSON null.
        String id = getStringOr(o, "id", null);
        String title = getStringOr(o, "title", "");
        String body = getStringOr(o, "body", "");
        int color = o.has("colorLabel") ? o.get("colorLabel").getAsInt() : 0;
        boolean pinned = o.has("pinned") && o.get("pinned").getAsBoolean();
        long created = o.has("createdEpochMs") ? o.get("createdEpochMs").getAsLong() : 0L;
        // When updatedEpochMs is missing, it falls back to the created time, which itself defaults
        // to 0.
        long updated = o.has("updatedEpochMs") ? o.get("updatedEpochMs").getAsLong() : created;
        List<String> tags = new ArrayList<>();
        if (o.has("tags") && o.get("tags").isJsonArray()) {
            for (JsonElement tagEl : o.getAsJsonArray("tags")) {
                // A tag that cannot be read as a string, such as a nested object, is dropped by
                // itself. The rest of the tags and the memo are kept.
                try { tags.add(tagEl.getAsString()); } catch (Exception ignored) {}
            }
        }
        return new Memo(id, title, body, tags, color, pinned, created, updated);
    }

    private static String getStringOr(JsonObject o, String key, String fallback) {
        // A JSON null is treated the same as a missing key and gets the fallback.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** 全メモと ui レイアウトをディスクに書き出す。
     * 副作用: 一時ファイルに書いてから atomic move (原子に入れ替え) でクラッシュ時データ消失防止。
     * 注意: IOException は握りつぶさず呼び出し側に投げる。 */
    public static void saveMemos(List<Memo> memos) throws IOException {
        JsonObject root = new JsonObject();
        // Always the current version, so a file saved here skips migration on the next load.
        root.addProperty("schemaVersion", SCHEMA_VERSION);

        JsonArray arr = new JsonArray();
        for (Memo m : memos) arr.add(memoToJson(m));
        root.add("memos", arr);

        JsonObject ui = new JsonObject();
        // These are the values loadMemos pushed into PanelOffset, plus any moves made since then.
        ui.addProperty("panelOffsetX", PanelOffset.getPanelOffsetX());
        ui.addProperty("panelOffsetY", PanelOffset.getPanelOffsetY());
        root.add("ui", ui);

        Path target = memoFile();
        Files.createDirectories(target.getParent());
        // The temporary file sits in the same directory, so the move stays on one file store.
        Path tmp = target.resolveSibling("memos.json.tmp");
        Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            // If the write above throws, the old memos.json is left as it was. Only the move
            // replaces it.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            // ATOMIC_MOVE が失敗した場合は通常の置き換えに切り替える。
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static JsonObject memoToJson(Memo m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.getId());
        o.addProperty("title", m.getTitle());
        o.addProperty("body", m.getBody());
        JsonArray tagsArr = new JsonArray();
        for (String t : m.getTags()) tagsArr.add(t);
        o.add("tags", tagsArr);
        o.addProperty("colorLabel", m.getColorLabel());
        o.addProperty("pinned", m.isPinned());
        o.addProperty("createdEpochMs", m.getCreatedEpochMs());
        o.addProperty("updatedEpochMs", m.getUpdatedEpochMs());
        return o;
    }
}
