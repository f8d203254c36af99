/*
 * Reduces the current values of a binding list to one 64-bit number, so that a change in any
 * value, or in their order, gives a different hash. hashLayout starts from a fixed seed and folds
 * one int per binding, or three per image binding, through mixHash. When there is no handler, only
 * the defaults are hashed.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

import java.util.List;

/**
 * バインディングの現在値から 64bit ハッシュ(FNV 風の混合)を計算する。
 */
public final class BindingHasher {

    /**
     * Unlike the handler path, an IMAGE binding here mixes a single 0 instead of three values, so
     * the no-handler hash and the handler hash for the same list can differ even when the handler
     * returns nothing.
     */
    private static int hashDefault(BindingSet.Binding b) {
        return switch (b.type) {
            case TEXT -> b.defaultText == null ? 0 : b.defaultText.hashCode();
            case NUMBER, COLOR -> b.defaultInt;
            case BOOL -> b.defaultBool ? 1 : 0;
            case IMAGE -> 0;
        };
    }

    private static long mixHash(long h, int v) {
        // This is the FNV-1a step with the 64-bit FNV prime. The int is sign-extended before the
        // XOR, so -1 flips all 64 bits.
        return (h ^ v) * 1099511628211L;
    }

    /**
     * bindings を順に走査し、各値を混ぜたハッシュを返す。
     * handler が null なら各バインディングの既定値を使い、handler が値を返さない場合も既定値を使う。
     * bindings が null または空なら 0。
     */
    public static long hashLayout(List<BindingSet.Binding> bindings, JsonLayoutHandler handler) {
        if (bindings == null || bindings.isEmpty()) return 0L;
        // The 64-bit FNV offset basis is used as the seed. An empty list skips it and returns 0.
        long h = 0xcbf29ce484222325L;
        if (handler == null) {
            for (BindingSet.Binding b : bindings) {
                h = mixHash(h, hashDefault(b));
            }
            return h;
        }
        for (BindingSet.Binding b : bindings) {
            switch (b.type) {
                case TEXT -> {
                    String dyn = handler.getDynamicText(b.classes, b.defaultText);
                    // Either a null result or a null default hashes as 0, the same value an
                    // empty-handed IMAGE contributes.
                    h = mixHash(h, dyn == null ? (b.defaultText == null ? 0 : b.defaultText.hashCode()) : dyn.hashCode());
                }
                case NUMBER -> {
                    Integer dyn = handler.getDynamicNumber(b.classes, b.key, b.defaultInt);
                    h = mixHash(h, dyn == null ? b.defaultInt : dyn);
                }
                case COLOR -> {
                    Integer dyn = handler.getDynamicColor(b.classes, b.key, b.defaultInt);
                    h = mixHash(h, dyn == null ? b.defaultInt : dyn);
                }
                case BOOL -> {
                    Boolean dyn = handler.getDynamicBool(b.classes, b.key, b.defaultBool);
                    h = mixHash(h, (dyn == null ? b.defaultBool : dyn) ? 1 : 0);
                }
                case IMAGE -> {
                    JsonLayoutHandler.ImageRef ref = handler.getDynamicImage(b.classes, b.key);
                    // Location, width and height are mixed in that order. A missing ref mixes
                    // three zeros, which keeps the step count the same.
                    h = mixHash(h, ref == null ? 0 : (ref.location() == null ? 0 : ref.location().hashCode()));
                    h = mixHash(h, ref == null ? 0 : ref.width());
                    h = mixHash(h, ref == null ? 0 : ref.height());
                }
            }
        }
        return h;
    }
}
