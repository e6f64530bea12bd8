package com.belnoria.app;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloadable packs, such as the adhan voices: reads a pack manifest and installs a pack's file
 * into the app's files, under packs/&lt;pack&gt;/&lt;file&gt;.
 */
@CapacitorPlugin(name = "Packs")
public class PacksPlugin extends Plugin {

    private static final String TAG = "SunanPacks";
    /** Pack and file names: letters, digits, dots, dashes and underscores, never "..". */
    private static final String NAME = "[A-Za-z0-9_-][A-Za-z0-9._-]*";

    /** The installed file of a pack, or null while none is installed. */
    public static File activeFile(Context c, String pack, String file) {
        File f = new File(new File(new File(c.getFilesDir(), "packs"), pack), file);
        return f.isFile() ? f : null;
    }

    /** Fetches the manifest at "url" on a background thread and resolves with it. */
    @PluginMethod
    public void manifest(PluginCall call) {
        new Thread(new PluginCallRunnable(call.getString("url", ""), call, 1), "sunan-packs-manifest").start();
    }

    static void fetchManifest(PluginCall call, String url) {
        try {
            call.resolve(new JSObject(new String(download(url), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.i(TAG, "manifest failed: " + e.getClass().getSimpleName());
            call.reject("error", "error");
        }
    }

    /** Downloads "url" as the file "file" of the pack "pack"; an old file stays until the new one is whole. */
    @PluginMethod
    public void install(PluginCall call) {
        String pack = call.getString("pack", "");
        String file = call.getString("file", "");
        String url = call.getString("url", "");
        if (pack == null || file == null || !pack.matches(NAME) || !file.matches(NAME)) {
            call.reject("invalid", "invalid");
            return;
        }
        File dir = new File(new File(getContext().getFilesDir(), "packs"), pack);
        new Thread(() -> {
            File target = new File(dir, file);
            File temp = new File(dir, file + ".part");
            try {
                byte[] data = download(url);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                if (!temp.renameTo(target)) throw new IOException("not moved");
                Log.i(TAG, pack + "/" + file + " installed: " + data.length + " bytes");
                JSObject result = new JSObject();
                result.put("path", target.getAbsolutePath());
                call.resolve(result);
            } catch (Exception e) {
                temp.delete();
                Log.i(TAG, "install failed: " + e.getClass().getSimpleName());
                call.reject("error", "error");
            }
        }, "sunan-packs-install").start();
    }

    /** The whole body of a GET, or an IOException for any answer but 2xx. */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
