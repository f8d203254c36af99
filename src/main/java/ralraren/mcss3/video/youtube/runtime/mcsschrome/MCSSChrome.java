/*
 * Finds, installs and loads a native browser library, and exposes its JNI entry points.
 * ensureLibraryLoaded tries java.library.path first, then a path given by a system property, then
 * a folder in the game directory. That folder is filled from a zip bundled in the jar, and from a
 * CEF runtime tarball that is downloaded in the background only after allowInstall. Every
 * successful load goes through checkNativeAbi, which sets libLoaded and registers an embedded HTML
 * resource. initialize must follow a successful load: it runs nativeInit on a single lifecycle
 * thread, and shutdown runs nativeShutdown on that same thread.
 */
package ralraren.mcss3.video.youtube.runtime.mcsschrome;

import com.ixleria.internal.Bzip2Input;
import com.ixleria.internal.SetupProgress;
import com.ixleria.internal.TarItem;
import com.ixleria.internal.TarReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MCSSChrome {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    /**
     * Written only by checkNativeAbi. It is volatile because isLibraryLoaded and allowInstall read
     * it without taking the class lock.
     */
    private static volatile boolean libLoaded = false;
    private static volatile boolean initialized = false;

    /**
     * A single daemon thread, so nativeInit and nativeShutdown always run on the same thread in
     * the order they were submitted, and the thread never keeps the JVM alive.
     */
    private static final ExecutorService CEF_LIFECYCLE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Manta-Chrome-Lifecycle");
        t.setDaemon(true);
        return t;
    });

    /**
     * Makes sure the JVM shutdown hook is registered at most once, whatever the number of
     * successful initialize calls.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean SHUTDOWN_HOOK_ADDED =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Classpath path of the bundled zip. computeBinFingerprint looks up the same entry in the mod
     * jar, without the leading slash.
     */
    private static final String OWN_BIN_RESOURCE = "/mcsschrome/mcss-chrome-bin.zip";
    /**
     * Holds the fingerprint of the zip last extracted into the target folder. Deleting it forces
     * the next extractBundledBin to extract again.
     */
    private static final String OWN_BIN_MARKER = ".jar-natives-fingerprint";

    /**
     * Written into CEF_MARKER after a finished install. isCefRuntimeReady compares the trimmed
     * marker content against this exact string.
     */
    private static final String CEF_VERSION =
            "cef_binary_122.1.13+gde5b724+chromium-122.0.6261.130_windows64";
    private static final String CEF_DOWNLOAD_URL =
            "https://cef-builds.spotifycdn.com/cef_binary_122.1.13%2Bgde5b724%2Bchromium-122.0.6261.130_windows64.tar.bz2";
    /**
     * Expected hex digest of the downloaded archive. It is compared case-insensitively with the
     * lowercase output of sha256Hex.
     */
    private static final String CEF_SHA256 =
            "5da30b576d17517407463be01f1d07a1d1d60cad453e923e204360fa257e007e";
    private static final String CEF_MARKER = ".cef-version";
    /**
     * The archive is kept in the target folder under this name. A copy whose hash still matches is
     * reused on the next attempt, and the file is deleted only after a successful install.
     */
    private static final String CEF_TMP = "cef-download.tar.bz2";
    /**
     * Exact file names under Release/ that mapCefEntryName drops, even where they would otherwise
     * pass its .dll check.
     */
    private static final Set<String> CEF_SKIP = Set.of(
            "dxcompiler.dll", "dxil.dll",
            "vk_swiftshader.dll", "vk_swiftshader_icd.json", "vulkan-1.dll");
    /**
     * Keeps startCefSetupAsync to one running setup. It is reset in a finally block, so a failed
     * setup can be started again.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean CEF_SETUP_RUNNING =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** 同意: 初回動画再生要求で CEF を取得 (同意なしなら勝手にダウンロードしない) */
    private static volatile boolean installAllowed = false;
    /** CEF 未配備で初回要求まで install を保留した場合 true (allowInstall で再トリガ) */
    private static volatile boolean installDeferred = false;

    /**
     * Staging folder inside the target folder. Extraction lands here first, so a partial
     * extraction never mixes with files already in place.
     */
    private static final String CEF_STAGING = ".cef-staging";
    /**
     * Each file must exist with a non-zero size before the runtime counts as ready. Entries use
     * '/' and hasRequiredFiles converts them to the platform separator.
     */
    private static final String[] CEF_REQUIRED = {
            "libcef.dll", "chrome_elf.dll", "icudtl.dat", "resources.pak",
            "chrome_100_percent.pak", "chrome_200_percent.pak",
            "v8_context_snapshot.bin", "snapshot_blob.bin",
            "libEGL.dll", "libGLESv2.dll", "d3dcompiler_47.dll",
            "locales/en-US.pak"
    };

    /**
     * Must equal what nativeAbiVersion returns, or the loaded library is rejected by
     * checkNativeAbi.
     */
    private static final int NATIVE_ABI_VERSION = 2;

    private MCSSChrome() {}

    /**
     * Returns true only once a library is loaded and its ABI matches. It returns false while the
     * CEF download runs in the background; the setup thread later loads the library under this
     * same class lock.
     */
    public static synchronized boolean ensureLibraryLoaded() {
        if (libLoaded) return true;
        // 呼び出し元の認証を確認
        try { com.ixleria.MantaAuth.requireAuthorizedCaller(); }
        catch (NoClassDefFoundError | ExceptionInInitializerError e) { /* 認証クラス未同梱は素通し */ }
        // If loadLibrary succeeds, the ABI check result is returned at once. A mismatch here
        // therefore returns false without trying the override or the game-directory copy.
        try {
            System.loadLibrary("mcss-chrome");
            return checkNativeAbi("java.library.path");
        } catch (Throwable t) {
            // java.library.path からロードできなければ以下の経路を順に試す
        }
        // manta.chrome.lib wins; mcss.chrome.lib is read only when the first property is unset or
        // empty. If loading the override fails, the game-directory route is still tried.
        String override = System.getProperty("manta.chrome.lib");
        if (override == null || override.isEmpty()) override = System.getProperty("mcss.chrome.lib");
        if (override != null && !override.isEmpty()) {
            if (loadNativeLibrary(override)) return true;
        }
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            File targetDir = gameDir.resolve("mcss-chrome-native").toFile();
            SetupProgress.prepare(targetDir);
            killOrphanHelpers(targetDir); // 前回の残存 helper を掃除
            try {
                extractBundledBin(targetDir); // fingerprint が変わっていれば展開
            } catch (Throwable extractEx) {
                // 抽出失敗でも dll 自体が既にあれば動かす。ここで止め切りにしない
                LOG.warn("mcss-chrome: bundled bin extraction failed (既存配置で続行): {}", extractEx.toString());
            }
            // CEF runtime は ~300MB の別配布物。同梱せず初回起動で CDN から取得 (同意後のみ)
            if (!isCefRuntimeReady(targetDir)) {
                // Without consent no download starts. installDeferred records the skipped install
                // so that allowInstall can start it later.
                if (installAllowed) {
                    startCefSetupAsync(targetDir); // バックグラウンドで取得 → 完了後にロード
                    LOG.info("mcss-chrome: CEF runtime 未配備 — バックグラウンドで初回セットアップ中 (完了後に chrome backend が自動で有効化される)");
                    return false;
                }
                installDeferred = true; // 初回の動画再生要求まで install を保留 (勝手に ~300MB を落とさない)
                LOG.info("mcss-chrome: CEF runtime 未配備 — 初回の動画再生要求まで導入を保留 (/manta video prewarm で事前導入可)");
                return false;
            }
            // This is reached only when every required CEF file is present, so the runtime
            // dependencies the library needs are already in the folder.
            String primary = new File(targetDir, "mcss-chrome.dll").getAbsolutePath();
            if (loadNativeLibrary(primary)) return true;
        } catch (Throwable e) { /* ignore */ }
        LOG.info("mcss-chrome: native lib をロードできず chrome backend 無効");
        return false;
    }

    /**
     * Calling nativeAbiVersion is the first JNI call into the library; a missing symbol throws and
     * is caught here. libLoaded is set before onNativeLoaded, so the resource registration only
     * runs for an accepted library.
     */
    private static boolean checkNativeAbi(String source) {
        int dllAbi;
        try {
            dllAbi = nativeAbiVersion();
        } catch (Throwable t) {
            LOG.error("mcss-chrome: ABI 照合に失敗 ({}): {} — chrome backend を無効化します (次回起動で同梱 bin を再展開)", source, t.toString());
            deleteFingerprintMarker(); // 古い/壊れた bin が残っているのを marker で塞がない → 次回自動再展開
            return false;
        }
        if (dllAbi != NATIVE_ABI_VERSION) {
            LOG.error("mcss-chrome: native ABI 不一致 ({}): dll={} java={} — chrome backend を無効化します (次回起動で同梱 bin を再展開)",
                    source, dllAbi, NATIVE_ABI_VERSION);
            // marker を消して次回起動で同梱 bin を再展開させる
            deleteFingerprintMarker();
            return false;
        }
        libLoaded = true;
        LOG.info("mcss-chrome: loaded from {} (ABI {})", source, dllAbi);
        onNativeLoaded();
        return true;
    }

    /**
     * Rebuilds the same game-directory path that ensureLibraryLoaded uses. Once the marker is
     * gone, the next extractBundledBin reads null, sees that it differs from the fingerprint, and
     * extracts again. Any failure is ignored.
     */
    private static void deleteFingerprintMarker() {
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            File marker = new File(gameDir.resolve("mcss-chrome-native").toFile(), OWN_BIN_MARKER);
            if (marker.isFile() && marker.delete())
                LOG.info("mcss-chrome: bin fingerprint marker を破棄しました ({})", marker);
        } catch (Throwable ignored) {}
    }

    private static void onNativeLoaded() { registerWrapperResource(); }

    /**
     * Passes the HTML file's bytes to the native side under its file name. A missing resource or a
     * failure is only logged, and the load still counts as successful.
     */
    private static void registerWrapperResource() {
        try (InputStream in = MCSSChrome.class.getResourceAsStream(
                "/assets/manta/mcsschrome/youtube-embed.html")) {
            if (in == null) { LOG.warn("mcss-chrome: wrapper resource not found in assets (fallback wrapper 使用)"); return; }
            byte[] bytes = in.readAllBytes();
            nativeRegisterResource("youtube-embed.html", bytes);
            LOG.info("mcss-chrome: wrapper resource registered ({} bytes)", bytes.length);
        } catch (Throwable t) { LOG.warn("mcss-chrome: wrapper resource registration failed (fallback 使用): {}", t.toString()); }
    }

    /**
     * Returns false without loading anything when the path is not a regular file. chrome_elf.dll
     * and then libcef.dll are loaded from the same folder first, when present, so they are already
     * in the process before the main library loads. A failed preload is only logged.
     */
    private static boolean loadNativeLibrary(String path) {
        File f = new File(path);
        if (!f.isFile()) { LOG.info("mcss-chrome: 候補 {} が存在しない", path); return false; }
        try {
            File parent = f.getParentFile();
            if (parent != null) {
                for (String depName : new String[]{"chrome_elf.dll", "libcef.dll"}) {
                    File dep = new File(parent, depName);
                    if (dep.isFile()) {
                        try { System.load(dep.getAbsolutePath()); }
                        catch (Throwable te) { LOG.warn("mcss-chrome: dependency preload {} failed: {}", depName, te.toString()); }
                    }
                }
            }
            System.load(f.getAbsolutePath());
            // Java 側が期待する ABI と DLL が実装する ABI を照合。
            return checkNativeAbi(path);
        } catch (Throwable t) {
            LOG.warn("mcss-chrome: System.load failed for {}: {}", path, t.toString());
            return false;
        }
    }

    /**
     * Loads the library first if needed, then waits up to 30 seconds for nativeInit on the
     * lifecycle thread. A timeout, an exception or a false result leaves initialized false, so a
     * later call tries again.
     */
    public static synchronized boolean initialize() {
        if (initialized) return true;
        if (!libLoaded && !ensureLibraryLoaded()) return false;
        try { initialized = CEF_LIFECYCLE.submit(MCSSChrome::nativeInit).get(30, TimeUnit.SECONDS); }
        catch (Throwable t) { initialized = false; }
        if (initialized) addShutdownHook();
        return initialized;
    }

    private static void addShutdownHook() {
        // compareAndSet lets only the first caller register the hook.
        if (!SHUTDOWN_HOOK_ADDED.compareAndSet(false, true)) return;
        Runtime.getRuntime().addShutdownHook(new Thread(MCSSChrome::shutdown, "Manta-Chrome-Shutdown"));
    }

    /**
     * Waits at most 3 seconds and ignores every error. It can be called directly and is also run
     * by the shutdown hook.
     */
    public static void shutdown() {
        try { CEF_LIFECYCLE.submit(MCSSChrome::nativeShutdown).get(3, TimeUnit.SECONDS); } catch (Throwable ignored) {}
    }

    /**
     * chrome backend 用の抽出ディレクトリ配下で動いたまま残っている mcss-chrome-helper.exe を全部 kill する。
     */
    private static void killOrphanHelpers(File targetDir) {
        // The prefix is the lowercased canonical path plus a separator. For example, a helper
        // under "mcss-chrome-native2" does not match "mcss-chrome-native\". A process whose
        // command is unavailable yields "" and never matches.
        String prefix;
        try {
            prefix = targetDir.getCanonicalPath().toLowerCase(java.util.Locale.ROOT) + File.separator;
        } catch (IOException ioe) {
            return; // パス解決できなければ誤判定リスクを避けて何もしない
        }
        java.util.concurrent.atomic.AtomicInteger killed = new java.util.concurrent.atomic.AtomicInteger();
        try {
            ProcessHandle.allProcesses().forEach(h -> {
                try {
                    String cmd = h.info().command().orElse("").toLowerCase(java.util.Locale.ROOT);
                    if (cmd.startsWith(prefix) && cmd.endsWith("mcss-chrome-helper.exe")) {
                        LOG.warn("mcss-chrome: killing orphan helper pid={}", h.pid());
                        h.destroyForcibly();
                        killed.incrementAndGet();
                    }
                } catch (Throwable ignored) { /* race: 既に exit 済みなど */ }
            });
        } catch (Throwable t) {
            // プロセス一覧が取れなければ掃除を諦める
        }
        // The pause happens only when at least one process was killed, giving the forced exits
        // time to finish before files in the folder are replaced.
        if (killed.get() > 0) {
            // 強制終了が完了するのを少し待つ
            try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * CEF 導入を許可する。
     * install 保留中であれば、これを契機にバックグラウンドで CEF runtime を取得する。
     */
    public static void allowInstall() {
        // The consent flag is never cleared. The deferred flag is cleared before the retry, so
        // repeated calls do not re-enter ensureLibraryLoaded. This call blocks while another
        // synchronized load is running.
        installAllowed = true;
        if (!libLoaded && installDeferred) {
            installDeferred = false;
            ensureLibraryLoaded(); // libLoaded=false & CEF未配備 & allowInstall=true → startCefSetupAsync へ
        }
    }

    /** bundled bin zip を targetDir に展開 (しかし同じ fingerprint なら skip)。 */
    private static void extractBundledBin(File targetDir) throws IOException {
        // The fingerprint format is the size in decimal, a colon, then the CRC in hex. For
        // example, a 2048-byte zip with CRC 255 gives "2048:ff". A null fingerprint means there is
        // no bundled zip, so files already in place are left alone.
        String fingerprint = computeBinFingerprint();
        if (fingerprint == null) return; // 開発環境・未同梱 → 既存配置に任せる
        File marker = new File(targetDir, OWN_BIN_MARKER);
        String existing = readTrimmedFile(marker);
        if (fingerprint.equals(existing)) return; // 既に展開済み (再展開回避)

        LOG.info("mcss-chrome: extracting bundled bin to {} (fingerprint={})", targetDir, fingerprint);
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        String targetCanon = targetDir.getCanonicalPath();
        SetupProgress.beginExtract(); // 展開の進捗計測を開始
        try (ZipInputStream zin = new ZipInputStream(MCSSChrome.class.getResourceAsStream(OWN_BIN_RESOURCE))) {
            ZipEntry entry;
            byte[] buf = new byte[64 * 1024];
            while ((entry = zin.getNextEntry()) != null) {
                // An entry that would resolve outside targetDir throws. Extraction then stops
                // before the marker is written, so the next start tries again.
                File out = resolveArchiveEntry(targetDir, targetCanon, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        SetupProgress.addExtracted(n); // 展開量を加算
                    }
                }
            }
        }
        // The marker is written only after every entry is extracted, so an interrupted extraction
        // is repeated on the next call.
        writeTextFile(marker, fingerprint);
        LOG.info("mcss-chrome: bundled bin extracted");
    }

    /** 同梱 bin zip の識別子。 mod jar の zip エントリ CRC + size を連結。 */
    private static String computeBinFingerprint() {
        try {
            var modFile = ModList.get().getModFileById("manta");
            if (modFile != null) {
                Path jar = modFile.getFile().getFilePath();
                if (jar != null && Files.isRegularFile(jar)) {
                    try (ZipFile zf = new ZipFile(jar.toFile())) {
                        ZipEntry e = zf.getEntry("mcsschrome/mcss-chrome-bin.zip");
                        if (e != null && e.getCrc() >= 0 && e.getSize() >= 0)
                            return e.getSize() + ":" + Long.toHexString(e.getCrc());
                    }
                }
            }
        } catch (Throwable ignored) {}
        // dev/IDE 経由で mod jar ではない場合は classpath から zip を読んで identifier を作る
        try (InputStream in = MCSSChrome.class.getResourceAsStream(OWN_BIN_RESOURCE)) {
            if (in == null) return null;
            long size = 0;
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) { crc.update(buf, 0, n); size += n; }
            return size + ":" + Long.toHexString(crc.getValue());
        } catch (IOException ignored) { return null; }
    }

    /** CEF_REQUIRED 全存在 & サイズ >0 を確認 */
    private static boolean hasRequiredFiles(File dir) {
        for (String f : CEF_REQUIRED) {
            File g = new File(dir, f.replace('/', File.separatorChar));
            if (!g.isFile() || g.length() == 0) return false;
        }
        return true;
    }

    /** 必須ファイル完備なら true (marker が無ければ書く)。marker があるのに欠落していれば marker を削除して false */
    private static boolean isCefRuntimeReady(File targetDir) {
        boolean filesOk = hasRequiredFiles(targetDir);
        if (CEF_VERSION.equals(readTrimmedFile(new File(targetDir, CEF_MARKER)))) {
            if (filesOk) return true;
            LOG.warn("mcss-chrome: CEF marker があるのに必須ファイルが欠落 → 再ダウンロードします");
            new File(targetDir, CEF_MARKER).delete();
            return false;
        }
        // marker が無くても必須ファイルが全部揃ってるなら既存配置とみなし marker を後書きする。
        if (filesOk) {
            try {
                writeTextFile(new File(targetDir, CEF_MARKER), CEF_VERSION);
            } catch (IOException ignored) {}
            LOG.info("mcss-chrome: 既存の CEF runtime 配置を検出 (marker を移行)");
            return true;
        }
        return false;
    }

    /**
     * A second call while setup runs returns at once. The thread installs the runtime, then loads
     * the library under the class lock, skipping the load if another route already loaded it.
     * Failures are only logged.
     */
    private static void startCefSetupAsync(File targetDir) {
        if (!CEF_SETUP_RUNNING.compareAndSet(false, true)) return; // 既に走行中
        Thread t = new Thread(() -> {
            try {
                installCefRuntime(targetDir);
                synchronized (MCSSChrome.class) {
                    if (!libLoaded) loadNativeLibrary(new File(targetDir, "mcss-chrome.dll").getAbsolutePath());
                }
            } catch (Throwable e) {
                LOG.warn("mcss-chrome: CEF セットアップ失敗 (次回起動で再試行): {}", e.toString());
            } finally {
                CEF_SETUP_RUNNING.set(false);
            }
        }, "Manta-Chrome-Setup");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Order is download or reuse, hash check, extract into staging, verify, move, verify again,
     * write the marker. A failure at any step throws before the marker exists.
     */
    private static void installCefRuntime(File targetDir) throws IOException {
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) throw new IOException("cannot create " + targetDir);

        // 1) archive が未取得、または SHA 不一致なら再取得
        File tmp = new File(targetDir, CEF_TMP);
        boolean reuse = tmp.isFile() && CEF_SHA256.equalsIgnoreCase(sha256Hex(tmp));
        if (reuse) {
            LOG.info("mcss-chrome: ダウンロード済み CEF archive を再利用 (SHA-256 一致)");
        } else {
            LOG.info("mcss-chrome: CEF runtime をダウンロード中 (約 300MB、 初回のみ)...");
            downloadFile(CEF_DOWNLOAD_URL, tmp);
            String sha = sha256Hex(tmp);
            // Deleting a mismatched download makes the next attempt fetch it again instead of
            // reusing it.
            if (!CEF_SHA256.equalsIgnoreCase(sha)) {
                tmp.delete();
                throw new IOException("CEF archive SHA-256 mismatch: " + sha);
            }
        }

        // 2) archive を展開
        // 展開は `.cef-staging/` で行い、hasRequiredFiles を確認してから targetDir に移動する。
        // 部分的な展開結果が本番ディレクトリに残らないようにするため。
        LOG.info("mcss-chrome: CEF runtime を展開中...");
        File staging = new File(targetDir, CEF_STAGING);
        deleteRecursively(staging); // 過去の途中失敗の残骸を排除
        if (!staging.mkdirs()) throw new IOException("cannot create " + staging);
        try {
            extractCefArchive(tmp, staging);
            if (!hasRequiredFiles(staging)) {
                throw new IOException("展開結果に必須ファイルが足りません (archive 不整合の疑い)");
            }
            // staging が健全と確認できたので targetDir に移動
            moveFilesRecursively(staging, targetDir);
            // 移動後に最終確認 (targetDir 側の必須ファイル群が無事か)
            if (!hasRequiredFiles(targetDir)) {
                throw new IOException("配置後の検証に失敗しました (必須ファイル欠落)");
            }
            // The marker comes last, so a failure before it leaves isCefRuntimeReady to decide
            // from the files alone.
            writeTextFile(new File(targetDir, CEF_MARKER), CEF_VERSION);
        } finally {
            deleteRecursively(staging); // 成否に関わらず必ず掃除
        }
        // Reached only on success. After a failed extraction the archive stays and is reused if
        // its hash still matches.
        tmp.delete();
        LOG.info("mcss-chrome: CEF runtime 準備完了");
    }

    /** src ツリーを dst ツリーへそのまま移動する (再帰)。既存ファイルは上書きする。 */
    private static void moveFilesRecursively(File src, File dst) throws IOException {
        // A null listing, from a missing or unreadable folder, moves nothing. Source folders are
        // left empty for the caller's deleteRecursively to remove.
        File[] children = src.listFiles();
        if (children == null) return;
        for (File entry : children) {
            File out = new File(dst, entry.getName());
            if (entry.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) {
                    throw new IOException("cannot create " + out);
                }
                moveFilesRecursively(entry, out);
            } else {
                Files.move(entry.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Children are deleted before their parent, since a folder can only be deleted once it is
     * empty. Failed deletes are ignored.
     */
    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }

    /**
     * 15 seconds to connect and 60 seconds of silence between reads before a timeout.
     */
    private static void downloadFile(String url, File dst) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        try {
            // This is -1 when the server sends no length; progress logging is then skipped, but
            // the download still runs.
            long total = conn.getContentLengthLong();
            long downloaded = 0;
            int lastPct = -1;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dst)) {
                SetupProgress.beginDownload(); // ダウンロード進捗の計測を開始
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    SetupProgress.addDownloaded(n); // ダウンロード量を加算
                    downloaded += n;
                    if (total > 0) {
                        // For example, with total 300 MB and 31 MB downloaded, pct is 10. With
                        // lastPct at -1, that is at least 9 and gets logged; the next log needs
                        // 20. MB figures come from shifting right by 20.
                        int pct = (int) (downloaded * 100 / total);
                        if (pct >= lastPct + 10) {
                            lastPct = pct;
                            LOG.info("mcss-chrome: download {}% ({} / {} MB)",
                                    pct, downloaded >> 20, total >> 20);
                        }
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String sha256Hex(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            try (InputStream in = new FileInputStream(f)) {
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder(64);
            // Produces two lowercase hex digits per byte, 64 characters in all, to match
            // CEF_SHA256.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Directory entries are skipped; folders are created from each kept file's parent. An entry
     * that mapCefEntryName maps to null is not written.
     */
    static void extractCefArchive(File tarBz2, File targetDir) throws IOException {
        SetupProgress.beginExtract(); // 展開の進捗計測を開始
        String targetCanon = targetDir.getCanonicalPath();
        try (TarReader tar = new TarReader(
                new Bzip2Input(new BufferedInputStream(new FileInputStream(tarBz2), 65536)))) {
            TarItem e;
            byte[] buf = new byte[65536];
            while ((e = tar.nextItem()) != null) {
                if (e.isDirectory()) continue;
                String archiveName = e.getName();
                String dest = mapCefEntryName(archiveName);
                if (dest == null) continue; // .lib / include / 他プラットフォーム / 非対象は捨てる

                File out = resolveArchiveEntry(targetDir, targetCanon, dest);
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = tar.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        SetupProgress.addExtracted(n); // 展開量を加算
                    }
                }
            }
        }
    }

    /** CEF tarball エントリ名を必要最小限の配置先ファイル名へマップ。対象外は null。 */
    private static String mapCefEntryName(String entryName) {
        int slash = entryName.indexOf('/');
        if (slash < 0) return null; // 先頭ディレクトリ配下のファイルのみ対象
        String rest = entryName.substring(slash + 1); // 先頭の "cef_binary_xxx_windows64/" を除去
        if (rest.startsWith("Release/")) {
            String name = rest.substring("Release/".length());
            if (name.contains("/")) return null; // 1階層のみ
            if (CEF_SKIP.contains(name)) return null;
            return (name.endsWith(".dll") || name.endsWith(".bin")) ? name : null;
        }
        if (rest.startsWith("Resources/locales/")) {
            String name = rest.substring("Resources/locales/".length());
            return (name.equals("en-US.pak") || name.equals("ja.pak")) ? "locales/" + name : null;
        }
        if (rest.startsWith("Resources/")) {
            String name = rest.substring("Resources/".length());
            if (name.contains("/")) return null;
            return (name.endsWith(".pak") || name.endsWith(".dat")) ? name : null;
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and links. For example, "../x" ends outside and throws.
     * Appending the separator stops a sibling such as "target2" from passing as a prefix of
     * "target".
     */
    private static File resolveArchiveEntry(File targetDir, String targetCanon, String entryName)
            throws IOException {
        File out = new File(targetDir, entryName);
        String outCanon = out.getCanonicalPath();
        if (!outCanon.equals(targetCanon) && !outCanon.startsWith(targetCanon + File.separator)) {
            throw new IOException("illegal archive entry: " + entryName);
        }
        return out;
    }

    /**
     * Returns null when the file is absent or unreadable. Trimming lets a marker with trailing
     * whitespace or a newline still match.
     */
    private static String readTrimmedFile(File f) {
        try {
            if (!f.isFile()) return null;
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) { return null; }
    }

    /**
     * With no options given, Files.write creates the file or truncates an existing one.
     */
    private static void writeTextFile(File dst, String text) throws IOException {
        Files.write(dst.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isLibraryLoaded() { return libLoaded; }
    /**
     * These bind only once a library is loaded; calling one before that throws
     * UnsatisfiedLinkError.
     */
    static native int nativeAbiVersion();
    public static native boolean nativePaintStats(long handle, long[] out);
    static native boolean nativeInit();
    public static native long nativeCreateBrowser(String url, int w, int h);
    public static native void nativeLoadUrl(long handle, String url);
    public static native void nativeSetBounds(long handle, int x, int y, int w, int h);
    public static native void nativeExecuteJavaScript(long handle, String js);
    public static native void nativeSendMouse(long handle, int x, int y, int button, boolean pressed);
    public static native void nativeSendMouseMove(long handle, int x, int y);
    public static native void nativeDispose(long handle);
    static native void nativeShutdown();
    static native void nativeRegisterResource(String path, byte[] data);
    public static native long nativeFrameSize(long handle);
    public static native int nativeAcquireFrame(long handle, int dataOffset, ByteBuffer buffer);
}
