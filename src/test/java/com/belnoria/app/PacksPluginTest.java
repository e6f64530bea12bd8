/*
 * Runs the Packs plugin against a small HTTP server on loopback. The server serves one manifest
 * and one pack file, and answers 500 to any other path. setUp starts the server and launches the
 * app before each test, and tearDown stops the server. Tests go through call, which sends a Packs
 * method and waits for its answer. They then check the answer, the files under the app's files
 * directory, and which source Adhan.sourceOf picks for a voice name.
 */
package com.belnoria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pack manifest, a pack's install, and the adhan playing the installed pack. */
@RunWith(RobolectricTestRunner.class)
public class PacksPluginTest {

    /**
     * Bytes served as the pack file. After an install the file on disk must equal them byte for
     * byte, and the failed-download test also writes them as the old file that must survive.
     */
    private static final byte[] VOICE = "OggS voice of the pack".getBytes(StandardCharsets.UTF_8);
    /**
     * One pack, adhan-madinah, listing a single file, adhan.ogg; the first test reads this pack id
     * back from the plugin's answer.
     */
    private static final String MANIFEST = "{\"packs\":[{\"id\":\"adhan-madinah\",\"files\":[\"adhan.ogg\"]}]}";

    private HttpServer server;
    private String base;
    private MainActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The pack server, on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only two paths have a body. Any other path, such as /missing.ogg or /nothing.json,
            // gets null and so a 500, which the plugin must treat as a failure.
            byte[] body = path.equals("/manifest.json") ? MANIFEST.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/adhan-madinah/adhan.ogg") ? VOICE : null;
            // A length of -1 tells the server that no body follows, so the null case sends headers
            // only.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, and base carries it into every URL the
        // tests pass.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so each test gets a fresh one.
        server.stop(0);
    }

    private JSONObject call(String method, JSONObject options) throws JSONException {
        return AppHost.answer(activity, AppHost.call(activity, "Packs", method, options));
    }

    @Test
    public void manifestThenInstallThenTheAdhanPlaysThePack() throws Exception {
        // Before any install, the madinah voice falls back to the bundled asset.
        assertEquals(Adhan.HARAM_ASSET, Adhan.sourceOf(app, "madinah"));
        JSONObject manifest = call("manifest", new JSONObject().put("url", base + "/manifest.json"));
        assertEquals("adhan-madinah", manifest.getJSONObject("data").getJSONArray("packs").getJSONObject(0).getString("id"));

        JSONObject installed = call("install", new JSONObject().put("pack", "adhan-madinah").put("file", "adhan.ogg")
                .put("url", base + "/adhan-madinah/adhan.ogg"));
        String path = installed.getJSONObject("data").getString("path");
        assertArrayEquals(VOICE, Files.readAllBytes(new File(path).toPath()));
        // After the install, both madinah and madani resolve to the downloaded file.
        assertEquals(path, Adhan.sourceOf(app, "madinah"));
        assertEquals(path, Adhan.sourceOf(app, "madani"));
    }

    @Test
    public void aFailedDownloadKeepsTheOldFileAndLeavesNoPart() throws Exception {
        File dir = new File(app.getFilesDir(), "packs/adhan-hadi");
        dir.mkdirs();
        Files.write(new File(dir, "adhan.ogg").toPath(), VOICE);
        JSONObject answer = call("install", new JSONObject().put("pack", "adhan-hadi").put("file", "adhan.ogg")
                .put("url", base + "/missing.ogg"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("error", answer.getJSONObject("error").getString("message"));
        assertArrayEquals(VOICE, Files.readAllBytes(new File(dir, "adhan.ogg").toPath()));
        // Only the old file remains in the pack directory, so no partial download was left beside
        // it.
        assertEquals(1, dir.list().length);

        answer = call("manifest", new JSONObject().put("url", base + "/nothing.json"));
        assertEquals("error", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void aBadPackOrFileNameIsRejected() throws Exception {
        // Each pair breaks a rule: a pack name climbing out with .., a file name climbing out with
        // .., and an empty pack name.
        for (String[] names : new String[][] {{"../adhan-hadi", "adhan.ogg"}, {"adhan-hadi", "../own_adhan.wav"}, {"", "x"}}) {
            JSONObject answer = call("install", new JSONObject().put("pack", names[0]).put("file", names[1])
                    .put("url", base + "/adhan-madinah/adhan.ogg"));
            assertEquals("invalid", answer.getJSONObject("error").getString("message"));
        }
        assertFalse(new File(app.getFilesDir(), "own_adhan.wav").exists());
    }
}
