/*
 * Keeps a downloadable web bundle and an APK update in step with a remote JSON manifest, and tells
 * the page in the WebView about progress through window CustomEvents. checkForUpdatesAsync fetches
 * the manifest on a background thread, unpacks a newer web bundle into app storage, records it in
 * SharedPreferences and points the Capacitor bridge at it; applyCachedOtaIfValid reuses that
 * recorded bundle at startup. downloadAndInstallLatestApk downloads the APK named in the manifest
 * and hands it to the system installer. Stored bundles count only while the recorded APK code
 * equals INSTALLED_VERSION_CODE. Every public method except buildStatusJson returns at once unless
 * isEnabled reports true.
 */
package com.sollator.chikitsalink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Dev-only OTA web bundle and APK self-updater.
 */
public final class DevSelfUpdater {

    /**
     * Preference keys: the active bundle directory, its web version, and the APK version code it
     * was installed under.
     */
    private static final String TAG = "DevSelfUpdater";
    private static final String PREFS = "chikitsalink_dev_ota_prefs";
    private static final String KEY_ACTIVE_PATH = "active_ota_path";
    private static final String KEY_ACTIVE_WEB_VERSION = "active_web_version";
    private static final String KEY_ACTIVE_APK_CODE = "active_ota_apk_code";

    /**
     * Hard-coded build identity, compared against the manifest's apkVersionCode and against the
     * code stored with a bundle.
     */
    private static final int INSTALLED_VERSION_CODE = 36;
    private static final String INSTALLED_VERSION_NAME = "1.0.35";

    private static final String MANIFEST_URL =
            "https://dev-releases-project.example/storage/v1/object/public/dev-releases/latest.json";
    /**
     * Prefix that every bundle and APK URL must start with before it is downloaded; see
     * isTrustedUrl.
     */
    private static final String ALLOWED_ORIGIN =
            "https://dev-releases-project.example/storage/v1/object/public/dev-releases/";

    private final MainActivity activity;
    /**
     * One worker thread, so an update check and an APK download never run at the same time; a
     * queued task waits for the running one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each flag lets one operation of its kind be pending; a call made while it is set is dropped,
     * not queued, and the worker's finally block clears it.
     */
    private final AtomicBoolean checkInFlight = new AtomicBoolean(false);
    private final AtomicBoolean apkInFlight = new AtomicBoolean(false);

    /**
     * Written on the worker thread and read from the main thread and buildStatusJson, hence
     * volatile.
     */
    private volatile JSONObject latestManifest;
    private volatile String lastError;
    /**
     * Set once a bundle has been applied, by startup or by a fresh download, so
     * applyCachedOtaIfValid does not switch the base path a second time.
     */
    private volatile boolean appliedInitialOta;

    private interface ProgressCallback {
        void onProgress(int percent);
    }

    public DevSelfUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Gate checked first by each public entry point; as written it reports false, and
     * buildStatusJson reports the same value as isDev.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Points the bridge at the stored bundle only if it was recorded under this exact APK code and
     * its index.html is a regular file. After an APK upgrade the stored code differs, so the old
     * bundle is ignored and the bundled web assets are served.
     */
    public void applyCachedOtaIfValid() {
        if (!isEnabled() || appliedInitialOta) return;
        Bridge bridge = activity.getBridge();
        if (bridge == null) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int cachedCode = prefs.getInt(KEY_ACTIVE_APK_CODE, -1);
        String path = prefs.getString(KEY_ACTIVE_PATH, null);
        if (cachedCode == INSTALLED_VERSION_CODE && path != null) {
            File index = new File(path, "index.html");
            if (index.exists() && index.isFile()) {
                appliedInitialOta = true;
                bridge.setServerBasePath(path);
            }
        }
    }

    /**
     * Runs the whole check on the executor. With notifyJs, a status event can be sent twice, once
     * from the web branch and once from the APK branch, and a freshly applied bundle sends a
     * web-updated event instead of the first status.
     */
    public void checkForUpdatesAsync(boolean notifyJs) {
        if (!isEnabled() || !checkInFlight.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                // The timestamp query parameter gives every request a distinct URL, so
                // intermediate caches cannot return a stale manifest.
                String manifestJson = httpGetString(MANIFEST_URL + "?t=" + System.currentTimeMillis());
                JSONObject manifest = new JSONObject(manifestJson);
                latestManifest = manifest;
                lastError = null;

                String webVersion = manifest.optString("webVersion", "").trim();
                String webBundleUrl = manifest.optString("webBundleUrl", "").trim();
                int apkVersionCode = manifest.optInt("apkVersionCode", 0);
                String apkVersionName = manifest.optString("apkVersionName", "");
                String apkUrl = manifest.optString("apkUrl", "").trim();
                String notes = manifest.optString("notes", "");

                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                int cachedCode = prefs.getInt(KEY_ACTIVE_APK_CODE, -1);
                // A web version counts as installed only under the current APK code; otherwise it
                // compares as empty, so any non-empty manifest version is downloaded again.
                String cachedWebVersion =
                        cachedCode == INSTALLED_VERSION_CODE
                                ? prefs.getString(KEY_ACTIVE_WEB_VERSION, "")
                                : "";

                // OTA WebView update
                if (!webVersion.isEmpty()
                        && !webVersion.equals(cachedWebVersion)
                        && isTrustedUrl(webBundleUrl)) {
                    // Returns null on a file-system failure, which leaves the stored preferences
                    // untouched; download or extraction errors throw instead and reach the catch
                    // below.
                    File bundle = downloadAndExtractWebBundle(webVersion, webBundleUrl);
                    if (bundle != null) {
                        prefs.edit()
                                .putString(KEY_ACTIVE_PATH, bundle.getAbsolutePath())
                                .putString(KEY_ACTIVE_WEB_VERSION, webVersion)
                                .putInt(KEY_ACTIVE_APK_CODE, INSTALLED_VERSION_CODE)
                                .apply();
                        appliedInitialOta = true;
                        // Runs after the new path is stored and removes every other entry under
                        // ota_bundles, including leftover staging folders.
                        pruneOldBundles(bundle.getName());
                        // Bridge and Toast calls are posted to the main thread; the bridge is
                        // re-read and the activity checked because the download may finish after
                        // the activity goes away.
                        mainHandler.post(() -> {
                            Bridge bridge = activity.getBridge();
                            if (bridge != null && !activity.isFinishing()) {
                                bridge.setServerBasePath(bundle.getAbsolutePath());
                                Toast.makeText(
                                                activity,
                                                "ChikitsaLink Dev updated ("
                                                        + webVersion
                                                        + ")",
                                                Toast.LENGTH_SHORT)
                                        .show();
                                dispatchJsEvent(
                                        "chikitsalink-dev-web-updated",
                                        "{\"webVersion\":" + JSONObject.quote(webVersion) + "}");
                            }
                        });
                    }
                } else if (notifyJs) {
                    dispatchJsEvent("chikitsalink-dev-update-status", buildStatusJson());
                }

                // The APK offer is only announced to the page here; nothing is downloaded until
                // downloadAndInstallLatestApk is called.
                if (apkVersionCode > INSTALLED_VERSION_CODE && isTrustedUrl(apkUrl)) {
                    JSONObject detail = new JSONObject();
                    detail.put("apkVersionCode", apkVersionCode);
                    detail.put("apkVersionName", apkVersionName);
                    detail.put("apkUrl", apkUrl);
                    detail.put("notes", notes);
                    dispatchJsEvent("chikitsalink-dev-apk-available", detail.toString());
                } else if (notifyJs) {
                    dispatchJsEvent("chikitsalink-dev-update-status", buildStatusJson());
                }
            } catch (Exception e) {
                // The message is kept for buildStatusJson and for the status event sent just
                // below.
                lastError = e.getMessage() != null ? e.getMessage() : "Update check failed";
                Log.w(TAG, "Dev update check failed: " + lastError);
                if (notifyJs) {
                    dispatchJsEvent("chikitsalink-dev-update-status", buildStatusJson());
                }
            } finally {
                checkInFlight.set(false);
            }
        });
    }

    /**
     * On Android O and later, without the install-unknown-apps permission, opens that settings
     * screen for this package and returns without downloading; the caller must invoke this again
     * once it is granted.
     */
    public void downloadAndInstallLatestApk() {
        if (!isEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            mainHandler.post(() -> {
                Toast.makeText(
                                activity,
                                "Allow 'Install unknown apps' for ChikitsaLink Dev to auto-update.",
                                Toast.LENGTH_LONG)
                        .show();
                try {
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "Could not open unknown app sources settings", e);
                }
            });
            return;
        }

        // Set only after the permission check, so a denied attempt does not block the next call.
        if (!apkInFlight.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                // Reuses the manifest from the last check; it is fetched here only when no check
                // has succeeded yet.
                if (latestManifest == null) {
                    String json = httpGetString(MANIFEST_URL + "?t=" + System.currentTimeMillis());
                    latestManifest = new JSONObject(json);
                }
                String apkUrl = latestManifest.optString("apkUrl", "").trim();
                if (!isTrustedUrl(apkUrl)) {
                    throw new IllegalStateException("Untrusted or missing APK URL");
                }
                File updatesDir = new File(activity.getExternalFilesDir(null), "updates");
                if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                    throw new IllegalStateException("Could not create updates directory");
                }
                // One fixed file name, deleted first so each download starts from an empty file.
                File apkFile = new File(updatesDir, "chikitsalink-dev-update.apk");
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                // Progress events run on the worker thread; dispatchJsEvent posts each one to the
                // main thread.
                downloadFileWithProgress(
                        apkUrl,
                        apkFile,
                        percent ->
                                dispatchJsEvent(
                                        "chikitsalink-dev-apk-progress",
                                        "{\"percent\":" + percent + "}"));
                // The content URI is resolved through the FileProvider with authority package name
                // plus ".fileprovider", so the installer can open a file in this app's storage.
                Uri apkUri =
                        FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".fileprovider",
                                apkFile);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(
                        apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer read the content URI; NEW_TASK starts the
                // installer in its own task.
                install.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                mainHandler.post(
                        () -> {
                            dispatchJsEvent("chikitsalink-dev-apk-progress", "{\"percent\":100}");
                            activity.startActivity(install);
                        });
            } catch (Exception e) {
                lastError = e.getMessage() != null ? e.getMessage() : "APK download failed";
                Log.e(TAG, "APK update failed", e);
                mainHandler.post(
                        () ->
                                Toast.makeText(
                                                activity,
                                                "APK update failed: " + lastError,
                                                Toast.LENGTH_LONG)
                                        .show());
                // A percent of -1 marks failure, and the error text is quoted so the detail stays
                // valid JSON.
                dispatchJsEvent(
                        "chikitsalink-dev-apk-progress",
                        "{\"percent\":-1,\"error\":"
                                + JSONObject.quote(lastError)
                                + "}");
            } finally {
                apkInFlight.set(false);
            }
        });
    }

    /**
     * Assembles the status the page receives; if building it throws, only isDev is returned.
     */
    public String buildStatusJson() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int cachedCode = prefs.getInt(KEY_ACTIVE_APK_CODE, -1);
            String cachedWebVersion =
                    cachedCode == INSTALLED_VERSION_CODE
                            ? prefs.getString(KEY_ACTIVE_WEB_VERSION, "")
                            : "";
            JSONObject status = new JSONObject();
            status.put("isDev", isEnabled());
            status.put("installedVersionCode", INSTALLED_VERSION_CODE);
            status.put("installedVersionName", INSTALLED_VERSION_NAME);
            status.put("packageName", "com.sollator.chikitsalink");
            status.put("activeWebVersion", cachedWebVersion);
            // True whenever a web version is recorded for the current APK code, not only after a
            // download in this session.
            status.put("usingOta", !cachedWebVersion.isEmpty());
            status.put("lastError", lastError);
            if (latestManifest != null) {
                status.put("latest", latestManifest);
                status.put(
                        "apkUpdateAvailable",
                        latestManifest.optInt("apkVersionCode", 0) > INSTALLED_VERSION_CODE);
            } else {
                status.put("apkUpdateAvailable", false);
            }
            return status.toString();
        } catch (Exception e) {
            return "{\"isDev\":" + isEnabled() + "}";
        }
    }

    /**
     * A plain prefix test on the full string; null or empty URLs fail it.
     */
    private boolean isTrustedUrl(String url) {
        return url != null && url.startsWith(ALLOWED_ORIGIN);
    }

    /**
     * Unpacks into a staging folder and renames it to its final name only after every entry is
     * written and index.html is present, so a half-written bundle never takes the final name.
     * Returns null when a directory cannot be created or the rename fails.
     */
    private File downloadAndExtractWebBundle(String webVersion, String bundleUrl) throws Exception {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "1.2 beta/3" gives "1.2_beta_3", so the version cannot add path levels.
        String safeName = webVersion.replaceAll("[^a-zA-Z0-9._-]", "_");
        File bundlesRoot = new File(activity.getFilesDir(), "ota_bundles");
        if (!bundlesRoot.exists() && !bundlesRoot.mkdirs()) {
            return null;
        }
        File zipFile = new File(bundlesRoot, safeName + ".zip.tmp");
        File targetDir = new File(bundlesRoot, safeName + "_staging");
        File finalDir = new File(bundlesRoot, safeName);
        // Clears leftovers of an earlier failed attempt at the same version before recreating the
        // folder.
        deleteRecursive(targetDir);
        if (!targetDir.mkdirs()) {
            return null;
        }
        downloadFileWithProgress(bundleUrl, zipFile, null);
        String canonicalTarget = targetDir.getCanonicalPath();
        try (ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                // Each entry must resolve inside the staging folder; an entry such as "../x"
                // resolves to a sibling of it and aborts the whole extraction. Appending the
                // separator stops a sibling whose name merely starts with the same text from
                // passing.
                if (!outFile.getCanonicalPath().startsWith(canonicalTarget + File.separator)) {
                    throw new SecurityException("Blocked zip path traversal: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int read;
                        while ((read = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }
                }
                zis.closeEntry();
            }
        } finally {
            // The temporary zip is removed whether extraction succeeds or throws.
            zipFile.delete();
        }
        File index = new File(targetDir, "index.html");
        if (!index.exists()) {
            deleteRecursive(targetDir);
            throw new IllegalStateException("OTA bundle missing index.html");
        }
        // An existing folder for the same version is cleared first so the rename has a free
        // target.
        deleteRecursive(finalDir);
        if (!targetDir.renameTo(finalDir)) {
            deleteRecursive(targetDir);
            return null;
        }
        return finalDir;
    }

    /**
     * Failures are swallowed because pruning only frees space; the active bundle is already
     * recorded.
     */
    private void pruneOldBundles(String keepDirName) {
        try {
            File root = new File(activity.getFilesDir(), "ota_bundles");
            File[] children = root.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (!child.getName().equals(keepDirName)) {
                    deleteRecursive(child);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Deletes children before their parent, since a non-empty directory cannot be deleted; results
     * are not checked.
     */
    private static void deleteRecursive(File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        target.delete();
    }

    /**
     * Streams the response straight to the file; cb may be null, as for web bundles.
     */
    private void downloadFileWithProgress(String url, File out, ProgressCallback cb) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.connect();
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("HTTP " + code + " downloading update");
        }
        // Reported as -1 when the server sends no length, and then no progress is reported.
        long total = conn.getContentLengthLong();
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
                FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buffer = new byte[16384];
            long downloaded = 0;
            int read;
            int lastPct = -1;
            while ((read = in.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
                downloaded += read;
                // Report progress in 5% steps, capped at 99 until the download completes
                if (cb != null && total > 0) {
                    // Progress is capped below 100 because the caller sends 100 itself. Example:
                    // total 1000 bytes, 523 read gives 52 and is skipped, 550 gives 55 and is
                    // reported, and 1000 gives min(99, 100), so 99.
                    int pct = (int) Math.min(99, (downloaded * 100) / total);
                    if (pct != lastPct && (pct % 5 == 0 || pct == 99)) {
                        cb.onProgress(pct);
                        lastPct = pct;
                    }
                }
            }
            fos.flush();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; shorter timeouts than file
     * downloads since the manifest is small.
     */
    private static String httpGetString(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.connect();
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("HTTP " + code + " reading manifest");
        }
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int len;
            while ((len = in.read(chunk)) > 0) {
                out.write(chunk, 0, len);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * detailJson is pasted into the script as a literal, so it must already be valid JSON; callers
     * quote string values with JSONObject.quote. Posting to the main thread is required because
     * WebView methods must run on the UI thread.
     */
    private void dispatchJsEvent(String eventType, String detailJson) {
        mainHandler.post(
                () -> {
                    if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
                        String js =
                                "window.dispatchEvent(new CustomEvent('"
                                        + eventType
                                        + "',{detail:"
                                        + detailJson
                                        + "}));";
                        activity.getBridge().getWebView().evaluateJavascript(js, null);
                    }
                });
    }
}
