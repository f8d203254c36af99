/*
 * Gates library entry points by finding which mod owns the calling code. requireAuthorizedCaller
 * builds or reuses a cached map from top-level class name to owning mod id. It walks the stack to
 * the first frame not attributed to Manta or a platform package, looks that class up in the same
 * map, and throws SecurityException when it has no owner or its owner is outside the allowlist.
 * The map is built lazily under a lock and shared through a volatile field; when the mod list is
 * unavailable, the walk falls back to package prefixes and the check returns without throwing.
 */
package com.ixleria;

import com.ixleria.internal.IntegrityCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * 呼び出し元検証ユーティリティ。
 *
 * コールスタックを辿り、Manta 自身と Java/MC/NeoForge 以外で最初に現れたフレームのクラスが
 * 許可リストの Mod に属しているかを判定する。
 */
public final class MantaAuth {

    private MantaAuth() {}

    /** 利用を許可する Mod ID。 */
    private static final Set<String> AUTHORIZED_MOD_IDS = Set.of(
        "manta",
        "trainsystemutilities",
        "spatialaudiosystem",
        "neoforge",
        "minecraft"
    );

    /** 開発環境（非 production）では判定をスキップする。 */
    private static final boolean SKIP_IN_DEV = !FMLEnvironment.production;

    /**
     * 呼び出し元クラスが許可された Mod に属していなければ {@link SecurityException} を投げる。
     * 開発環境ではスキップする。
     *
     * @throws SecurityException 許可されていない Mod からの呼び出しの場合
     */
    public static void requireAuthorizedCaller() {
        // Outside production the method returns here, so neither the integrity call nor the stack
        // walk runs in a development environment.
        if (SKIP_IN_DEV) return;

        IntegrityCheck.verify();

        // The index is built before the walk because isAllowedCaller uses it to decide which
        // frames belong to Manta; it can be null early in loading.
        Map<String, String> index = buildClassOwnerIndex();

        // A null result means every frame on the stack was attributed to Manta or to a platform
        // package.
        Class<?> offender = findUnauthorizedCaller(index);
        if (offender == null) return; // Manta 自身またはシステム側からの呼び出し

        // With no index the offending class cannot be mapped to a mod, so the call returns here
        // even though a non-matching frame was found.
        if (index == null) {
            // インデックスが作れない段階では判定しない
            return;
        }
        // The lookup key must be reduced the same way the index keys were, e.g. "a.b.Outer$Inner"
        // becomes "a.b.Outer".
        String modId = index.get(toTopLevelName(offender.getName()));
        if (modId == null) {
            throw new SecurityException("Manta: caller '" + offender.getName()
                + "' does not belong to any known mod. This library is for authorized use only. See LICENSE for terms.");
        }
        // The owner is a known mod other than Manta here; the call still passes if that mod is one
        // of the other allowlisted ids.
        if (!isAuthorizedModId(modId)) {
            throw new SecurityException("Manta: mod '" + modId
                + "' is not authorized to use this library. Manta is proprietary (All Rights Reserved) and may only be used by the original author's own mods. See LICENSE for terms.");
        }
    }

    /**
     * 与えられた Mod ID が許可リストに含まれるかを返す。
     */
    public static boolean isAuthorizedModId(String modId) {
        // The null check is required because the immutable set from Set.of throws
        // NullPointerException on contains(null).
        return modId != null && AUTHORIZED_MOD_IDS.contains(modId);
    }

    /**
     * コールスタックを辿り、許可フレーム以外で最初に現れたフレームのクラスを返す。
     * すべて許可フレームなら null。スタックを検査できなければ {@link SecurityException}。
     *
     * @param index クラス→Mod ID のインデックス（取得できない場合は null）
     */
    private static Class<?> findUnauthorizedCaller(Map<String, String> index) {
        try {
            // RETAIN_CLASS_REFERENCE is needed for getDeclaringClass, which otherwise throws
            // UnsupportedOperationException; the walk starts at this method's own frame, which is
            // skipped as Manta's.
            final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
            return walker.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(cls -> !isAllowedCaller(cls.getName(), index))
                .findFirst()
                .orElse(null));
        } catch (Throwable t) {
            // Any failure while walking is turned into a SecurityException, so a stack that cannot
            // be inspected is rejected rather than allowed.
            throw new SecurityException("Manta: caller could not be inspected. This library is for authorized use only. See LICENSE for terms.");
        }
    }

    /**
     * 許可されるフレーム（Manta 自身または Java/MC/NeoForge）かどうかを返す。
     * インデックスがあり提供元 Mod が判明すれば、それが Manta のときだけ許可する。
     * インデックスがなければパッケージ名で判定する。
     */
    private static boolean isAllowedCaller(String callerClassName, Map<String, String> index) {
        if (index != null) {
            String mod = index.get(toTopLevelName(callerClassName));
            // When the index knows the class, ownership alone decides, so a frame from another
            // allowlisted mod already counts as the caller to be judged.
            if (mod != null) {
                return Manta.MOD_ID.equals(mod);
            }
            // Classes absent from the index, such as JDK or loader classes, fall back to the
            // prefix list.
            return isSystemPackage(callerClassName);
        }
        // Without an index, anything under com.ixleria. or ralraren. is treated as Manta's own
        // code.
        if (callerClassName.startsWith("com.ixleria.")) return true;
        if (callerClassName.startsWith("ralraren.")) return true;
        return isSystemPackage(callerClassName);
    }

    /** Java/MC/NeoForge のパッケージかどうか。 */
    private static boolean isSystemPackage(String name) {
        if (name.startsWith("java.")) return true;
        if (name.startsWith("jdk.")) return true;
        if (name.startsWith("javax.")) return true;
        if (name.startsWith("sun.")) return true;
        if (name.startsWith("net.minecraft.")) return true;
        if (name.startsWith("net.neoforged.")) return true;
        if (name.startsWith("com.mojang.")) return true;
        return false;
    }

    /** "/" 以降と "$" 以降（インナークラス）を落とし、トップレベルのクラス名にする */
    private static String toTopLevelName(String className) {
        // The slash cut comes first because hidden lambda classes have names like
        // p.Foo$$Lambda/...; that reduces to p.Foo$$Lambda and then, at the first '$', to p.Foo.
        int slash = className.indexOf('/');
        if (slash >= 0) className = className.substring(0, slash);
        int dollar = className.indexOf('$');
        if (dollar >= 0) className = className.substring(0, dollar);
        return className;
    }

    /**
     * Written once under the class lock and read without it; volatile makes the fully built map
     * visible to other threads.
     */
    private static volatile Map<String, String> classOwnerIndex;

    /**
     * クラス名→それを含む Mod ファイルの先頭 Mod ID（小文字化）のインデックスを、
     * {@link ModList#getModFiles()} のスキャン結果から一度だけ構築してキャッシュする。
     * ModList が取得できなければ null。
     */
    private static Map<String, String> buildClassOwnerIndex() {
        Map<String, String> cached = classOwnerIndex;
        if (cached != null) return cached;
        // The second read inside the lock stops two threads that both saw null from each building
        // the index.
        synchronized (MantaAuth.class) {
            cached = classOwnerIndex;
            if (cached != null) return cached;
            ModList ml;
            try {
                ml = ModList.get();
            } catch (Throwable t) {
                // A null result is not cached, so a later call retries once ModList is available.
                return null;
            }
            if (ml == null) return null;

            Map<String, String> index = new HashMap<>();
            try {
                for (IModFileInfo info : ml.getModFiles()) {
                    try {
                        // ファイル内の先頭 Mod の ID を所有者とする
                        var mods = info.getMods();
                        if (mods == null || mods.isEmpty()) continue;
                        // Only the first mod of a multi-mod file is recorded, lowercased with
                        // Locale.ROOT so matching against the lowercase allowlist does not depend
                        // on the default locale.
                        String owner = mods.get(0).getModId();
                        if (owner == null || owner.isEmpty()) continue;
                        owner = owner.toLowerCase(java.util.Locale.ROOT);

                        ModFileScanData scan = info.getFile().getScanResult();
                        if (scan == null) continue;
                        // putIfAbsent keeps the first file that lists a class, and inner classes
                        // collapse onto their outer name, so a later file with the same top-level
                        // name does not reassign it.
                        for (ModFileScanData.ClassData cd : scan.getClasses()) {
                            // トップレベル名に丸めて先勝ちで紐付ける
                            index.putIfAbsent(toTopLevelName(cd.clazz().getClassName()), owner);
                        }
                    } catch (Throwable perFile) {
                        // 1 ファイルの失敗で全体を止めない
                    }
                }
            } catch (Throwable whole) {
                // 取得できた分だけでインデックスを確定する
            }
            // A map left partial by caught failures is still cached, so files skipped here stay
            // unindexed for the rest of the process.
            classOwnerIndex = index;
            return index;
        }
    }

    /**
     * 許可リストの内容から算出する順序非依存のハッシュ値。
     */
    public static int allowlistChecksum() {
        // Sorting removes the unspecified iteration order of Set.of; starting from 1 and folding
        // 31 * hash + id.hashCode() gives the same value as List.hashCode over the sorted ids.
        int hash = 1;
        // 順序に依存させないためソートしてから計算する
        String[] ids = AUTHORIZED_MOD_IDS.toArray(new String[0]);
        java.util.Arrays.sort(ids);
        for (String id : ids) {
            hash = 31 * hash + id.hashCode();
        }
        return hash;
    }
}
