package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CanonicalJson2 {

    /** Whether every element of an array is a JSON string. */
    static boolean isAllStrings(JsonArray array) {
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes an array of strings to reference objects and orders them by hex
     * digest.
     */
    static JsonArray hashAndSortRefs(JsonArray array) {
        List<JsonObject> refs = new ArrayList<>();
        for (JsonElement element : array) {
            String ref = CanonicalJson.normalizeNfc(element.getAsString());
            JsonObject object = new JsonObject();
            object.addProperty("hash", sha256Hex(ref));
            object.addProperty("ref", ref);
            refs.add(object);
        }
        refs.sort(Comparator.comparing(object -> object.get("hash").getAsString()));
        JsonArray result = new JsonArray();
        refs.forEach(result::add);
        return result;
    }

    static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is a required JCA algorithm", e);
        }
    }

    /** Rejects a bare floating-point value found anywhere in the tree. */
    static void checkNoBareFloats(JsonElement value, String path) {
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber() && CanonicalJson.isNonIntegralFloat(primitive)) {
                throw new CanonicalJson.CanonicalException(
                        "CANON_BARE_FLOAT", CanonicalMessages.bareFloatMessage(path));
            }
            return;
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                checkNoBareFloats(array.get(i), path + "[" + i + "]");
            }
            return;
        }
        if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                checkNoBareFloats(entry.getValue(), path + "/" + entry.getKey());
            }
        }
    }
}
