/*
 * Keeps a user-supplied API key encrypted in app preferences and uses it for four kinds of HTTPS
 * request: listing models, memorization notes from text, feedback on a base64 WAV recording, and
 * live transcription of microphone speech segments. Plugin methods check the key, connectivity and
 * input on the calling thread, then start a new named background thread that carries the
 * PluginCall. The static request methods resolve or reject it with short codes such as auth,
 * quota, model, busy, timeout or offline. Live listening runs on one worker thread, and the
 * volatile worker field names the current session. The worker reports to JavaScript only through
 * "state" and "final" events.
 */
package com.belnoria.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gemini from the phone: stores the API key encrypted, reviews live recitation from the
 * microphone, and requests memorization notes and recitation feedback.
 */
@CapacitorPlugin(
    name = "Gemini",
    permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class GeminiPlugin extends Plugin {

    // Log tag shared by every log line here. Messages log sizes, models, HTTP codes and exception
    // class names, never the key.
    private static final String TAG = "SunanGemini";
    // Name of the private SharedPreferences file. Its "gemini" entry holds only the IV plus
    // ciphertext written by saveKey.
    private static final String PREFS = "sunan_secure";
    // Keystore alias of the AES key that encrypts the stored API key. Changing it makes
    // keystoreKey create a new key, so a key saved earlier can no longer be decrypted.
    private static final String ALIAS = "sunan_gemini_key";
    // The model id and ":generateContent" are appended straight after this value, so it must end
    // with the models path and its trailing slash.
    private static final String ENDPOINT = "https://generativelanguage.googleapis.com/v1beta/models/";

    /** ENDPOINT, unless the setting sunan.gemini.endpoint points the requests elsewhere. */
    private static String endpoint() {
        // An override is used as given, so it also needs the trailing slash that the callers' URL
        // concatenation relies on.
        return System.getProperty("sunan.gemini.endpoint", ENDPOINT);
    }

    // Sample rate in Hz, shared by AudioRecord and the WAV header. At 16-bit mono it gives 32
    // bytes per millisecond, so the 320-sample read buffer is 20 ms and pcm.length / 32 in send()
    // is milliseconds. Changing it breaks both assumptions.
    private static final int RATE = 16000;

    // Voice-activity limits for cutting the microphone stream into short segments.
    private static final long PAUSE_MS      = 1100;   // silence that ends a segment
    // With 20 ms frames, this is 25 voiced frames before a segment may close.
    private static final long MIN_SPEECH_MS =  500;   // less speech than this is treated as noise
    // At 20 ms per kept frame, a segment closes after 600 kept frames even if speech never pauses,
    // provided MIN_SPEECH_MS of it was voiced.
    private static final long MAX_SEGMENT_MS = 12000; // length cap for one segment

    /** Transcription prompt for one recorded segment; {@code expected} is the text being recited. */
    public static String prompt(String expected) {
        // The fixed instruction text is followed directly by expected, with no separator or
        // escaping. An empty expected leaves the prompt ending right after the instructions.
        // send() calls this once per segment with the latest text from expect().
        return "\u0623\u0646\u062a \u0645\u064f\u0641\u0631\u0650\u0651\u063a \u0635\u0648\u062a\u064a \u0641\u0642\u0637. \u0641\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0642\u0627\u0631\u0626 \u064a\u062a\u0644\u0648 \u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645 \u0645\u0646 \u062d\u0641\u0638\u0647 \u0628\u0627\u0644\u0639\u0631\u0628\u064a\u0629.\n\u0627\u0643\u062a\u0628 \u0627\u0644\u0643\u0644\u0645\u0627\u062a \u0627\u0644\u062a\u064a \u0646\u0637\u0642\u0647\u0627 \u0647\u0648 \u0628\u0627\u0644\u0636\u0628\u0637 \u0648\u0628\u0627\u0644\u062a\u0631\u062a\u064a\u0628\u060c \u0628\u0627\u0644\u0631\u0633\u0645 \u0627\u0644\u0625\u0645\u0644\u0627\u0626\u064a \u0627\u0644\u0639\u0631\u0628\u064a\u060c \u062f\u0648\u0646 \u062a\u0634\u0643\u064a\u0644.\n\u0644\u0627 \u062a\u0635\u062d\u0651\u062d \u0645\u0627 \u0642\u0627\u0644\u0647\u060c \u0648\u0644\u0627 \u062a\u0643\u0645\u0644 \u0645\u0627 \u0644\u0645 \u064a\u0642\u0644\u0647\u060c \u0648\u0644\u0627 \u062a\u0636\u0641 \u0623\u064a \u062a\u0639\u0644\u064a\u0642 \u0623\u0648 \u062a\u0641\u0633\u064a\u0631 \u0623\u0648 \u062d\u0643\u0645.\n\u0625\u0646 \u0644\u0645 \u062a\u0633\u0645\u0639 \u0643\u0644\u0627\u0645\u064b\u0627 \u0648\u0627\u0636\u062d\u064b\u0627 \u0641\u0623\u0631\u062c\u0639 \u0646\u0635\u064b\u0627 \u0641\u0627\u0631\u063a\u064b\u0627.\n\u0644\u0644\u0627\u0633\u062a\u0626\u0646\u0627\u0633 \u0628\u0627\u0644\u0625\u0645\u0644\u0627\u0621 \u0641\u0642\u0637\u060c \u0647\u0630\u0647 \u0627\u0644\u0622\u064a\u0627\u062a \u0627\u0644\u062a\u064a \u064a\u062d\u0627\u0648\u0644 \u062a\u0644\u0627\u0648\u062a\u0647\u0627 \u2014 \u0625\u0646 \u062e\u0627\u0644\u0641\u0647\u0627 \u0641\u0627\u0643\u062a\u0628 \u0645\u0627 \u0642\u0627\u0644\u0647 \u0647\u0648 \u0644\u0627 \u0645\u0627 \u0641\u064a \u0627\u0644\u0646\u0635:\n"
            + expected;
    }

    // --- Recitation feedback -----------------------------------------------------------------

    /** Prompt for reviewing a whole recording: heard ayat and tajweed notes. */
    public static String feedbackPrompt() {
        // The returned text names outOfScope, the same field the response schema in
        // feedbackRequest marks as required, so the two must be renamed together.
        return "\u0623\u0646\u062a \u0645\u0633\u0627\u0639\u062f \u0644\u062a\u062d\u0633\u064a\u0646 \u062a\u0644\u0627\u0648\u0629 \u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645 \u0641\u0642\u0637. \u0641\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0642\u0627\u0631\u0626 \u064a\u062a\u0644\u0648 \u0627\u0644\u0642\u0631\u0622\u0646 \u0628\u0627\u0644\u0639\u0631\u0628\u064a\u0629.\n\u0661) \u062d\u062f\u0651\u062f \u0627\u0644\u0633\u0648\u0631 \u0648\u0627\u0644\u0622\u064a\u0627\u062a \u0627\u0644\u0645\u0633\u0645\u0648\u0639\u0629 (\u0631\u0642\u0645 \u0627\u0644\u0633\u0648\u0631\u0629 \u0648\u0631\u0642\u0645 \u0627\u0644\u0622\u064a\u0629).\n\u0662) \u0627\u0630\u0643\u0631 \u0645\u0644\u0627\u062d\u0638\u0627\u062a \u0627\u0644\u0646\u0637\u0642 \u0648\u0627\u0644\u062a\u062c\u0648\u064a\u062f \u0641\u0642\u0637\u060c \u0648\u0643\u0644 \u0645\u0644\u0627\u062d\u0638\u0629 \u0645\u0631\u062a\u0628\u0637\u0629 \u0628\u0622\u064a\u0629 \u0645\u062d\u062f\u062f\u0629 \u0648\u0628\u0643\u0644\u0645\u0629 \u0645\u0646\u0647\u0627 \u0643\u0645\u0627 \u062a\u064f\u0643\u062a\u0628 \u0641\u064a \u0627\u0644\u0645\u0635\u062d\u0641 \u062f\u0648\u0646 \u062a\u0634\u0643\u064a\u0644\u060c \u0648\u0628\u0627\u0633\u0645 \u062d\u0643\u0645 \u0648\u0627\u062d\u062f \u0645\u0646 \u0647\u0630\u0647 \u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u062d\u0635\u0631\u064b\u0627: \u0627\u0644\u0625\u0638\u0647\u0627\u0631\u060c \u0627\u0644\u0625\u062f\u063a\u0627\u0645\u060c \u0627\u0644\u0625\u062e\u0641\u0627\u0621\u060c \u0627\u0644\u0625\u0642\u0644\u0627\u0628\u060c \u0627\u0644\u063a\u0646\u0629\u060c \u0627\u0644\u0645\u062f\u060c \u0627\u0644\u0642\u0644\u0642\u0644\u0629\u060c \u0627\u0644\u062a\u0641\u062e\u064a\u0645 \u0648\u0627\u0644\u062a\u0631\u0642\u064a\u0642\u060c \u0645\u062e\u0627\u0631\u062c \u0627\u0644\u062d\u0631\u0648\u0641\u060c \u0627\u0644\u0648\u0642\u0641 \u0648\u0627\u0644\u0627\u0628\u062a\u062f\u0627\u0621\u060c \u0633\u0642\u0637 \u0623\u0648 \u0632\u064a\u0627\u062f\u0629.\n\u0663) \u0644\u0627 \u062a\u064f\u0641\u062a\u0650\u060c \u0648\u0644\u0627 \u062a\u0641\u0633\u0651\u0631\u060c \u0648\u0644\u0627 \u062a\u0630\u0643\u0631 \u0623\u062d\u0643\u0627\u0645\u064b\u0627 \u0641\u0642\u0647\u064a\u0629 \u0623\u0648 \u0639\u0642\u062f\u064a\u0629\u060c \u0648\u0644\u0627 \u062a\u0639\u0644\u0651\u0642 \u0639\u0644\u0649 \u0634\u064a\u0621 \u062e\u0627\u0631\u062c \u0627\u0644\u062a\u0644\u0627\u0648\u0629.\n\u0664) \u0625\u0646 \u0644\u0645 \u062a\u062a\u064a\u0642\u0646 \u0645\u0646 \u0645\u0644\u0627\u062d\u0638\u0629 \u0641\u0644\u0627 \u062a\u0630\u0643\u0631\u0647\u0627. \u0625\u0646 \u0644\u0645 \u064a\u0643\u0646 \u0641\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0642\u0631\u0622\u0646 \u0645\u0633\u0645\u0648\u0639 \u0641\u0623\u0631\u062c\u0639 \u0642\u0627\u0626\u0645\u062a\u064a\u0646 \u0641\u0627\u0631\u063a\u062a\u064a\u0646 \u0648\u0627\u062c\u0639\u0644 outOfScope \u0635\u062d\u064a\u062d\u064b\u0627.\n\u0665) \u0627\u0643\u062a\u0628 \u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0629 \u0628\u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0641\u064a \u062c\u0645\u0644\u0629 \u0642\u0635\u064a\u0631\u0629 \u0648\u0627\u062d\u062f\u0629.";
    }

    /** Sends a base64 WAV recording for feedback and resolves with the model's JSON text. */
    static void feedbackRequest(String wavB64, String model, String key, PluginCall call) {
        // Kept outside the try so the finally block can disconnect on every path, including early
        // rejects.
        java.net.HttpURLConnection conn = null;
        try {
            // Schema for one heard ayah: surah and ayah numbers, both required integers.
            JSONObject ayah = new JSONObject()
                .put("type", "OBJECT")
                .put("properties", new JSONObject()
                    .put("surah", new JSONObject().put("type", "INTEGER"))
                    .put("ayah",  new JSONObject().put("type", "INTEGER")))
                .put("required", new JSONArray().put("surah").put("ayah"));
            // Schema for one tajweed note. All five fields are required, so each note names its
            // ayah, a word, a rule and a sentence.
            JSONObject note = new JSONObject()
                .put("type", "OBJECT")
                .put("properties", new JSONObject()
                    .put("surah", new JSONObject().put("type", "INTEGER"))
                    .put("ayah",  new JSONObject().put("type", "INTEGER"))
                    .put("word",  new JSONObject().put("type", "STRING"))
                    .put("rule",  new JSONObject().put("type", "STRING"))
                    .put("note",  new JSONObject().put("type", "STRING")))
                .put("required", new JSONArray().put("surah").put("ayah").put("word").put("rule").put("note"));
            // Top-level response schema. ayat, notes and outOfScope are all required, so an empty
            // recording still yields two arrays and a boolean rather than missing keys.
            JSONObject schema = new JSONObject()
                .put("type", "OBJECT")
                .put("properties", new JSONObject()
                    .put("ayat",       new JSONObject().put("type", "ARRAY").put("items", ayah))
                    .put("notes",      new JSONObject().put("type", "ARRAY").put("items", note))
                    .put("outOfScope", new JSONObject().put("type", "BOOLEAN")))
                .put("required", new JSONArray().put("ayat").put("notes").put("outOfScope"));

            // The WAV arrives already base64-encoded from JavaScript and is embedded as is. The
            // request body grows with the recording, which is why the read timeout below is the
            // longest in this class.
            JSONObject audio = new JSONObject()
                .put("inline_data", new JSONObject().put("mime_type", "audio/wav").put("data", wavB64));
            // One user turn with two parts, prompt text first and then the audio. Temperature 0
            // and a JSON MIME type plus schema make the reply a JSON string in the first text
            // part.
            JSONObject body = new JSONObject()
                .put("contents", new JSONArray().put(new JSONObject()
                    .put("role", "user")
                    .put("parts", new JSONArray()
                        .put(new JSONObject().put("text", feedbackPrompt()))
                        .put(audio))))
                .put("generationConfig", new JSONObject()
                    .put("temperature", 0)
                    .put("responseMimeType", "application/json")
                    .put("responseSchema", schema));

            // The model id is URL-encoded so that it stays one path segment. For example
            // "gemini-2.5-flash" passes through unchanged, while a "/" would become "%2F".
            conn = (java.net.HttpURLConnection) new URL(endpoint()
                + java.net.URLEncoder.encode(model, "UTF-8") + ":generateContent").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            // 90 s read timeout covers upload processing of a whole recording. Expiry raises
            // SocketTimeoutException, which is rejected as "timeout".
            conn.setReadTimeout(90000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The key goes in a header rather than the URL.
            conn.setRequestProperty("x-goog-api-key", key);

            // try-with-resources closes the output stream before getResponseCode is read. Writing
            // the body is what actually sends the POST.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // The figure is base64 characters divided by 1024, not decoded audio bytes. For
            // example, 2,048,000 characters log as 2000.
            Log.i(TAG, "studio feedback " + (wavB64.length() / 1024) + " KB of audio, model=" + model + " -> HTTP " + code);

            // Order matters: 429 and 404 are tested before the range checks, so 429 becomes
            // "quota" rather than "error", and 503 becomes "busy". Any other code from 300 upward,
            // such as 302 or 409, falls through to "error".
            if (code == 429) { call.reject("quota", "quota"); return; }
            if (code == 400 || code == 401 || code == 403) { call.reject("auth", "auth"); return; }
            if (code == 404) { call.reject("model", "model"); return; }
            if (code >= 500) { call.reject("busy", "busy"); return; }
            if (code >= 300) { call.reject("error", "error"); return; }

            // The happy path reads the body only for codes below 300.
            String resp = read(conn.getInputStream());
            // Takes candidates[0].content.parts[0].text. A missing key or an empty array throws
            // JSONException, which the generic catch turns into "error".
            String structured = new JSONObject(resp)
                .getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts")
                .getJSONObject(0).getString("text");

            // The model's JSON text is passed up unparsed.
            JSObject out = new JSObject();
            // The caller receives {json: "<model JSON text>"} and parses it itself. Its shape
            // follows the schema above.
            out.put("json", structured);
            call.resolve(out);
        } catch (java.net.SocketTimeoutException e) {
            Log.i(TAG, "studio feedback failed: timeout (model=" + model + ")");
            call.reject("timeout", "timeout");
        } catch (java.net.UnknownHostException | java.net.ConnectException e) {
            Log.i(TAG, "studio feedback failed: offline");
            call.reject("offline", "offline");
        } catch (Exception e) {
            // Only the exception class name is logged, never its message.
            Log.i(TAG, "studio feedback failed: " + e.getClass().getSimpleName());
            call.reject("error", "error");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // --- Models ------------------------------------------------------------------------------

    /** Lists the Gemini models that support generateContent. */
    static void modelsRequest(String apiKey, PluginCall call) {
        // Same connection lifecycle as the POST requests, but this is a plain GET with no body.
        java.net.HttpURLConnection conn = null;
        try {
            // ENDPOINT ends in "models/", so this requests ".../models/?pageSize=200". Only this
            // single response is read.
            conn = (java.net.HttpURLConnection)
                new URL(endpoint() + "?pageSize=200").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            // A 429 or 404 here is not separated out; both reach the generic "error" reject below.
            conn.setRequestProperty("x-goog-api-key", apiKey);

            int code = conn.getResponseCode();
            Log.i(TAG, "models -> HTTP " + code);
            if (code == 400 || code == 401 || code == 403) { call.reject("auth", "auth"); return; }
            if (code >= 300) { call.reject("error", "error"); return; }

            String resp = read(conn.getInputStream());
            // optJSONArray returns null when "models" is absent, and the loop guard then yields an
            // empty list instead of failing.
            JSONArray all = new JSONObject(resp).optJSONArray("models");

            // Only gemini-* models that support generateContent.
            JSONArray out = new JSArray();
            if (all != null) for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                // Strips the "models/" prefix. For example "models/gemini-2.5-flash" becomes
                // "gemini-2.5-flash", the form the other requests put into their URL. A missing
                // name becomes "" and is filtered out below.
                String id = m.optString("name", "").replaceFirst("^models/", "");
                JSONArray actions = m.optJSONArray("supportedGenerationMethods");
                boolean talks = false;
                if (actions != null) for (int a = 0; a < actions.length(); a++) {
                    // Scans every listed method; one "generateContent" entry is enough to keep the
                    // model.
                    if ("generateContent".equals(actions.optString(a))) talks = true;
                }
                // Both tests must pass. For example, "embedding-001" is dropped by its name even
                // if it listed generateContent.
                if (!talks || !id.startsWith("gemini")) continue;
                // JSArray is a JSONArray subtype, so it can be put straight into the JSObject
                // result.
                out.put(id);
            }
            Log.i(TAG, "models: " + out.length() + " for generateContent");

            JSObject result = new JSObject();
            result.put("models", out);
            call.resolve(result);
        } catch (java.net.SocketTimeoutException e) {
            call.reject("timeout", "timeout");
        } catch (Exception e) {
            Log.i(TAG, "models failed: " + e.getClass().getSimpleName());
            call.reject("error", "error");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // --- Memorization notes ------------------------------------------------------------------

    /** Prompt comparing the session's ayat with what speech recognition heard. */
    public static String notesPrompt(String expected, String heard) {
        // expected and heard are inserted verbatim between fixed passages with no escaping.
        // notes() turns null values into "" first, so empty inputs produce a prompt with empty
        // sections.
        return "\u0623\u0646\u062a \u0645\u0633\u0627\u0639\u062f \u0644\u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u062d\u0641\u0638 \u0641\u0642\u0637. \u0647\u0630\u0647 \u0622\u064a\u0627\u062a \u062c\u0644\u0633\u0629 \u062d\u0641\u0638 (\u0631\u0642\u0645 \u0627\u0644\u0633\u0648\u0631\u0629:\u0631\u0642\u0645 \u0627\u0644\u0622\u064a\u0629 \u062b\u0645 \u0627\u0644\u0646\u0635):\n"
            + expected
            + "\n\n\u0648\u0647\u0630\u0627 \u0645\u0627 \u0633\u0645\u0639\u0647 \u0627\u0644\u062a\u0639\u0631\u0651\u0641 \u0627\u0644\u0622\u0644\u064a \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0645\u0646 \u0627\u0644\u0642\u0627\u0631\u0626\u060c \u0645\u0631\u062a\u0628\u064b\u0627\u060c \u0645\u0639 \u0627\u0644\u0622\u064a\u0629 \u0627\u0644\u062a\u064a \u0643\u0627\u0646 \u0639\u0646\u062f\u0647\u0627:\n"
            + heard
            + "\n\n\u0627\u0630\u0643\u0631 \u0645\u0644\u0627\u062d\u0638\u0627\u062a \u0642\u0635\u064a\u0631\u0629 \u0639\u0644\u0649 \u0627\u0644\u062d\u0641\u0638 \u0641\u0642\u0637: \u0643\u0644\u0645\u0629 \u0646\u064f\u0633\u064a\u062a \u0623\u0648 \u0623\u064f\u0628\u062f\u0644\u062a \u0623\u0648 \u0642\u064f\u062f\u0651\u0645\u062a \u0623\u0648 \u0623\u064f\u062e\u0651\u0631\u062a \u0623\u0648 \u0622\u064a\u0629 \u062a\u062f\u0627\u062e\u0644\u062a \u0645\u0639 \u063a\u064a\u0631\u0647\u0627. \u0643\u0644 \u0645\u0644\u0627\u062d\u0638\u0629 \u0645\u0631\u062a\u0628\u0637\u0629 \u0628\u0631\u0642\u0645 \u0622\u064a\u0629 \u0645\u0646 \u0627\u0644\u062c\u0644\u0633\u0629 \u0648\u0628\u0643\u0644\u0645\u0629 \u0645\u0646 \u0646\u0635 \u062a\u0644\u0643 \u0627\u0644\u0622\u064a\u0629 \u0643\u0645\u0627 \u0647\u0648 \u0645\u0643\u062a\u0648\u0628 \u0623\u0639\u0644\u0627\u0647. \u0644\u0627 \u062a\u064f\u0641\u062a\u0650\u060c \u0648\u0644\u0627 \u062a\u0641\u0633\u0651\u0631\u060c \u0648\u0644\u0627 \u062a\u0630\u0643\u0631 \u063a\u064a\u0631 \u0627\u0644\u062d\u0641\u0638. \u0627\u0644\u062a\u0639\u0631\u0651\u0641 \u0627\u0644\u0622\u0644\u064a \u0642\u062f \u064a\u062e\u0637\u0626: \u0644\u0627 \u062a\u0630\u0643\u0631 \u0645\u0644\u0627\u062d\u0638\u0629 \u0625\u0644\u0627 \u0625\u0630\u0627 \u062a\u0643\u0631\u0631 \u0627\u0644\u062f\u0644\u064a\u0644 \u0623\u0648 \u0643\u0627\u0646 \u0648\u0627\u0636\u062d\u064b\u0627. \u0625\u0646 \u0644\u0645 \u064a\u0643\u0646 \u0647\u0646\u0627\u0643 \u0645\u0627 \u064a\u064f\u0644\u0627\u062d\u064e\u0638 \u0641\u0623\u0631\u062c\u0639 \u0642\u0627\u0626\u0645\u0629 \u0641\u0627\u0631\u063a\u0629.";
    }

    /** Sends the notes prompt and resolves with the model's JSON text. */
    static void notesRequest(String text, String model, String key, PluginCall call) {
        java.net.HttpURLConnection conn = null;
        // Start time for the two log lines that report elapsed milliseconds.
        long t0 = System.currentTimeMillis();
        try {
            // Each note must carry an ayah number, a word and a note string.
            JSONObject note = new JSONObject()
                .put("type", "OBJECT")
                .put("properties", new JSONObject()
                    .put("ayah", new JSONObject().put("type", "INTEGER"))
                    .put("word", new JSONObject().put("type", "STRING"))
                    .put("note", new JSONObject().put("type", "STRING")))
                .put("required", new JSONArray().put("ayah").put("word").put("note"));
            // The notes array is required, so a reply with nothing to report is {"notes":[]}
            // rather than an empty object.
            JSONObject schema = new JSONObject()
                .put("type", "OBJECT")
                .put("properties", new JSONObject()
                    .put("notes", new JSONObject().put("type", "ARRAY").put("items", note)))
                .put("required", new JSONArray().put("notes"));

            // A text-only request; the prompt built by notesPrompt is the only part.
            JSONObject body = new JSONObject()
                .put("contents", new JSONArray().put(new JSONObject()
                    .put("role", "user")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", text)))))
                .put("generationConfig", new JSONObject()
                    .put("temperature", 0)
                    .put("responseMimeType", "application/json")
                    .put("responseSchema", schema));

            conn = (java.net.HttpURLConnection) new URL(endpoint()
                + java.net.URLEncoder.encode(model, "UTF-8") + ":generateContent").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            // Text-only requests get 60 s to read, shorter than the 90 s used for audio feedback.
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-goog-api-key", key);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            Log.i(TAG, "memorize notes, model=" + model + " -> HTTP " + code + " in "
                + (System.currentTimeMillis() - t0) + " ms");

            // Same status mapping as feedbackRequest, in the same order.
            if (code == 429) { call.reject("quota", "quota"); return; }
            if (code == 400 || code == 401 || code == 403) { call.reject("auth", "auth"); return; }
            if (code == 404) { call.reject("model", "model"); return; }
            if (code >= 500) { call.reject("busy", "busy"); return; }
            if (code >= 300) { call.reject("error", "error"); return; }

            String resp = read(conn.getInputStream());
            // Same extraction path as feedbackRequest. Any structural mismatch is rejected as
            // "error".
            String structured = new JSONObject(resp)
                .getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts")
                .getJSONObject(0).getString("text");

            // The model's JSON text is passed up unparsed.
            JSObject out = new JSObject();
            out.put("json", structured);
            call.resolve(out);
        } catch (java.net.SocketTimeoutException e) {
            // Logs how long the call ran before it timed out, which helps separate a connect
            // timeout (about 10 s) from a read timeout (about 60 s).
            Log.i(TAG, "memorize notes failed: timeout (model=" + model + ") after "
                + (System.currentTimeMillis() - t0) + " ms");
            call.reject("timeout", "timeout");
        } catch (java.net.UnknownHostException | java.net.ConnectException e) {
            Log.i(TAG, "memorize notes failed: offline");
            call.reject("offline", "offline");
        } catch (Exception e) {
            Log.i(TAG, "memorize notes failed: " + e.getClass().getSimpleName());
            call.reject("error", "error");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // --- State -------------------------------------------------------------------------------

    private volatile boolean listening = false;
    // The thread running record(). send() and the record loop compare it with
    // Thread.currentThread(), so clearing or replacing it retires an old worker.
    private volatile Thread worker;
    // Text set by expect() for later segments, read and written only under synchronized(this).
    // null means the text given to start() is still in effect.
    private String pendingExpected = null;

    /** The key is stored here, encrypted with a keystore key. */
    private SharedPreferences prefs() {
        // MODE_PRIVATE limits the file to this app's uid. Every call looks the file up again by
        // name.
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey keystoreKey()
        throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
               java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
               java.security.NoSuchProviderException, java.security.UnrecoverableEntryException,
               java.security.cert.CertificateException {
        // load(null) is the required initialisation for the AndroidKeyStore provider, which takes
        // no stream.
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the existing key, so ciphertext written by an earlier saveKey stays decryptable.
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }

        // First use, or the alias is gone: the key is generated inside the Android keystore and
        // its material is not returned to the app.
        KeyGenerator gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the "AES/GCM/NoPadding" transformation used in saveKey
        // and readKey, or init fails.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    private String readKey() {
        // null means no key was ever saved or clearKey removed it. Callers reject with "nokey" in
        // that case.
        String stored = prefs().getString("gemini", null);
        if (stored == null) return null;
        try {
            // The stored layout is a 12-byte IV followed by ciphertext plus tag, as written by
            // saveKey.
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            // A value shorter than 12 bytes gives a negative length here. The exception is caught
            // below and the method returns null.
            byte[] data = new byte[all.length - iv.length];
            System.arraycopy(all, 0, iv, 0, iv.length);
            System.arraycopy(all, iv.length, data, 0, data.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the keystore's GCM default. A changed keystore key or altered
            // bytes make doFinal throw AEADBadTagException, which also returns null.
            c.init(Cipher.DECRYPT_MODE, keystoreKey(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "the stored key could not be read");
            return null;
        }
    }

    private JSObject status() {
        JSObject o = new JSObject();
        // hasKey only checks that the entry exists. It does not try decryption, so it can be true
        // while readKey returns null.
        o.put("hasKey", prefs().contains("gemini"));
        o.put("online", online());
        return o;
    }

    private boolean online() {
        // Some devices throw a SecurityException from the connectivity check; assume online then.
        try {
            return onlineUnsafe();
        } catch (SecurityException e) {
            // Assumes online so the request is attempted. Network failures are still reported
            // later as "offline" or "timeout".
            return true;
        }
    }

    private boolean onlineUnsafe() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        // Requires a validated network: a connection the system has not confirmed to reach the
        // internet counts as offline.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // --- Key ---------------------------------------------------------------------------------

    @PluginMethod
    public void saveKey(PluginCall call) {
        // getString can still return null when the key is present with a null value, which the
        // next line turns into "".
        String key = call.getString("key", "");
        key = key == null ? "" : key.trim();
        // After trimming, the key must be 20 to 200 characters long with no space. For example,
        // "abc" and a key with an inner space are both rejected as "invalid", and nothing is
        // stored.
        if (key.length() < 20 || key.length() > 200 || key.contains(" ")) {
            call.reject("invalid", "invalid");
            return;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh random IV for each save. It must be
            // stored alongside the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, keystoreKey());
            byte[] iv = c.getIV();
            byte[] data = c.doFinal(key.getBytes(StandardCharsets.UTF_8));
            // IV then ciphertext plus tag. For example, a 39-character ASCII key gives 39 + 16 tag
            // bytes, plus 12 IV bytes, for 67 bytes, which base64 encodes to 92 characters.
            byte[] all = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(data, 0, all, iv.length, data.length);
            // apply() writes asynchronously, but the in-memory preferences already hold the value,
            // so the status() call next sees hasKey true.
            prefs().edit().putString("gemini", Base64.encodeToString(all, Base64.NO_WRAP)).apply();
            Log.i(TAG, "a key was saved (encrypted)");
            call.resolve(status());
        } catch (Exception e) {
            // Keystore or cipher failures leave any previously stored value untouched.
            call.reject("error", "error");
        }
    }

    @PluginMethod
    public void clearKey(PluginCall call) {
        // Only the encrypted value is removed; the keystore key under ALIAS stays and is reused by
        // the next save.
        prefs().edit().remove("gemini").apply();
        Log.i(TAG, "the key was removed");
        call.resolve(status());
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Resolves with {hasKey, online} and never rejects.
        call.resolve(status());
    }

    @PluginMethod
    public void models(PluginCall call) {
        // The key is decrypted on the calling thread before the network thread starts. A missing
        // or unreadable key is rejected as "nokey" before connectivity is checked.
        String key = readKey();
        if (key == null) {
            call.reject("nokey", "nokey");
            return;
        }
        if (!online()) {
            call.reject("offline", "offline");
            return;
        }

        // The background thread receives the decrypted key and the call. The thread name
        // identifies it in thread dumps.
        new Thread(new PluginCallRunnable(key, call, 0), "sunan-gemini-models").start();
    }

    // --- Notes and feedback ------------------------------------------------------------------

    /** Requests memorization notes on a background thread. */
    @PluginMethod
    public void notes(PluginCall call) {
        String key = readKey();
        if (key == null) {
            call.reject("nokey", "nokey");
            return;
        }
        if (!online()) {
            call.reject("offline", "offline");
            return;
        }

        // Missing strings default to "", and explicit nulls are turned into "" when the prompt is
        // built below.
        String expected = call.getString("expected", "");
        String heard    = call.getString("heard", "");
        String model    = call.getString("model", "gemini-2.5-flash");
        // A blank or null model falls back to "gemini-2.5-flash". Otherwise the id is trimmed, so
        // " gemini-pro " is sent as "gemini-pro".
        if (model == null || model.trim().isEmpty()) model = "gemini-2.5-flash";
        model = model.trim();

        String text = notesPrompt(expected == null ? "" : expected, heard == null ? "" : heard);
        // Passes 0 for notes; feedback() passes 1 to the same runnable type.
        new Thread(new GeminiCallRunnable(text, model, key, call, 0), "sunan-gemini-notes").start();
    }

    @PluginMethod
    public void feedback(PluginCall call) {
        String key = readKey();
        if (key == null) {
            call.reject("nokey", "nokey");
            return;
        }
        if (!online()) {
            call.reject("offline", "offline");
            return;
        }

        // The key and connectivity are checked first, so with no key the caller gets "nokey" even
        // when wav is also empty.
        String wav = call.getString("wav", "");
        String model = call.getString("model", "gemini-2.5-flash");
        if (wav == null || wav.isEmpty()) {
            call.reject("empty", "empty");
            return;
        }
        if (model == null || model.trim().isEmpty()) model = "gemini-2.5-flash";
        model = model.trim();

        // The base64 WAV goes in the position where notes() passes prompt text.
        new Thread(new GeminiCallRunnable(wav, model, key, call, 1), "sunan-gemini-feedback").start();
    }

    // --- Live listening ----------------------------------------------------------------------

    @PluginMethod
    public void start(PluginCall call) {
        // Permission is only checked here, never requested. The JavaScript side must obtain it
        // through the "microphone" alias first.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("denied", "denied");
            return;
        }
        String key = readKey();
        if (key == null) {
            call.reject("nokey", "nokey");
            return;
        }
        if (!online()) {
            call.reject("offline", "offline");
            return;
        }

        // Model and expected text are normalised below, the same way as in notes().
        String model = call.getString("model", "gemini-2.5-flash");
        String expected = call.getString("expected", "");

        // Ends any previous worker before a new one starts, so only one thread at a time passes
        // the worker check in the loop.
        stopWorker();
        // Each session listens for its own expected text until expect() changes it.
        synchronized (this) { pendingExpected = null; }
        // Must be set before the thread starts; otherwise the loop condition would be false on its
        // first check and the worker would exit at once.
        listening = true;
        String chosen = model == null || model.trim().isEmpty() ? "gemini-2.5-flash" : model.trim();
        String want = expected == null ? "" : expected;
        // worker is assigned before start(), so the new thread sees itself as the current worker
        // on its first loop check.
        worker = new Thread(() -> record(key, chosen, want), "sunan-gemini");
        worker.start();
        // "listening" is emitted here rather than by the worker. A later recorder failure inside
        // record() follows it with an "error" state.
        state("listening", null);
        call.resolve();
    }

    /** Listening stops when the app goes to the background. */
    @Override
    public void handleOnPause() {
        // Does nothing when idle, so pausing the app without a session emits no event.
        if (!listening) return;
        stopWorker();
        state("stopped", "background");
    }

    @PluginMethod
    public void expect(PluginCall call) {
        // Only takes effect when the next segment closes; a request already in flight keeps the
        // text it was sent with. null becomes "", which makes later segments carry no expected
        // text.
        String next = call.getString("expected", "");
        synchronized (this) {
            pendingExpected = next == null ? "" : next;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Safe to call when idle: stopWorker tolerates a null worker, and a "stopped" state is
        // always emitted.
        stopWorker();
        state("stopped", null);
        call.resolve();
    }

    private void stopWorker() {
        // Cleared first so the record loop exits at its next read, which takes about 20 ms when
        // not inside send().
        listening = false;
        Thread t = worker;
        // Clearing the field makes the old thread fail the identity check in send(), so its late
        // results are dropped.
        worker = null;
        if (t != null) {
            // Waits at most 1.5 s. A worker inside send() keeps running until its request returns.
            // It then finds it is no longer the current worker and stops.
            try { t.join(1500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

    // --- The worker --------------------------------------------------------------------------

    @SuppressWarnings("MissingPermission") // checked before the worker starts
    private void record(String key, String model, String expected) {
        // Buffer size in bytes; the larger of the device minimum and 16000 bytes is used, which is
        // half a second of 16-bit mono audio.
        int min = AudioRecord.getMinBufferSize(RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = null;
        try {
            // VOICE_RECOGNITION is the audio source tuned for speech input.
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(min, RATE));
            rec.startRecording();
        } catch (RuntimeException e) {
            // Construction or startRecording can throw, for example if the microphone is busy. The
            // recorder is released, the flag is cleared and one error state is emitted.
            if (rec != null) rec.release();
            listening = false;
            state("error", "error");
            return;
        }

        // 320 samples at 16 kHz is 20 ms. Each kept read is counted as 20 ms below.
        short[] buf = new short[320]; // 20 ms
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        long speechMs = 0;   // voiced time in this segment
        long segMs    = 0;   // segment length, for the length cap
        long silentMs = 0;   // quiet time since the last voiced frame
        // Starting level 300 gives a first voiced threshold of 900, well above the floor of 400.
        double floor  = 300; // rolling ambient level

        try {
            // Both tests end the loop: stopWorker clears listening and the worker field, and an
            // error in send() clears listening.
            while (listening && worker == Thread.currentThread()) {
                int n = rec.read(buf, 0, buf.length);
                // A read of 0 or a negative error code is skipped rather than ending the session.
                if (n <= 0) continue;

                double rms = 0;
                for (int i = 0; i < n; i++) rms += (double) buf[i] * buf[i];
                // Root mean square of the frame's samples. For example, samples alternating ±1000
                // give an RMS of 1000.
                rms = Math.sqrt(rms / n);

                // A frame is voiced when it exceeds three times the ambient floor, and never below
                // 400.
                boolean voiced = rms > Math.max(floor * 3, 400);
                // A slow moving average that updates only on quiet frames, so speech does not
                // raise it. For example, floor 300 and a quiet frame at RMS 100 give 296.
                if (!voiced) floor = floor * 0.98 + rms * 0.02; // track the ambient level while quiet

                // Keep frames once speech has started in this segment.
                if (voiced || speechMs > 0) {
                    byte[] out = new byte[n * 2];
                    // Samples are stored little-endian, as WAV PCM requires.
                    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buf, 0, n);
                    seg.write(out, 0, out.length);
                    // Silent frames are kept too once speech has begun, so pauses inside a segment
                    // stay in the audio.
                    segMs += 20L;
                    if (voiced) { speechMs += 20L; silentMs = 0; }
                    else        { silentMs += 20L; }
                }

                // Close on a pause after enough speech, or at the length cap.
                boolean close = speechMs >= MIN_SPEECH_MS
                    && (silentMs >= PAUSE_MS || segMs >= MAX_SEGMENT_MS);

                // Too little speech before a pause: drop it as noise.
                if (speechMs > 0 && speechMs < MIN_SPEECH_MS && silentMs >= PAUSE_MS) {
                    seg.reset();
                    speechMs = 0; segMs = 0; silentMs = 0;
                }

                if (close) {
                    // The counters are reset before send() so the next segment starts clean.
                    // send() runs on this thread, so no audio is read until it returns.
                    byte[] pcm = seg.toByteArray();
                    seg.reset();
                    speechMs = 0; segMs = 0; silentMs = 0;

                    // Use the latest text set through expect(), if any.
                    String want;
                    // pendingExpected wins over the text given to start() once expect() has been
                    // called in this session.
                    synchronized (this) { want = pendingExpected != null ? pendingExpected : expected; }
                    send(key, model, want, pcm);
                }
            }
        } finally {
            // stop() can throw if recording never fully started. release() still runs so the
            // microphone is freed.
            try { rec.stop(); } catch (RuntimeException ignored) {}
            rec.release();
        }
    }

    /** Transcribes one segment and reports it as a "final" event, or a state change on failure. */
    private void send(String key, String model, String expected, byte[] pcm) {
        // Runs on the worker thread and blocks it. Errors end the session by clearing listening
        // instead of rejecting a call.
        java.net.HttpURLConnection conn = null;
        try {
            // The segment is wrapped in a 44-byte WAV header and base64-encoded without line
            // breaks.
            JSONObject audio = new JSONObject()
                .put("inline_data", new JSONObject()
                    .put("mime_type", "audio/wav")
                    .put("data", Base64.encodeToString(wav(pcm), Base64.NO_WRAP)));
            // The schema asks for a single required string "said", which is read back below.
            JSONObject body = new JSONObject()
                .put("contents", new JSONArray().put(new JSONObject()
                    .put("role", "user")
                    .put("parts", new JSONArray()
                        .put(new JSONObject().put("text", prompt(expected)))
                        .put(audio))))
                .put("generationConfig", new JSONObject()
                    .put("temperature", 0)
                    .put("responseMimeType", "application/json")
                    .put("responseSchema", new JSONObject()
                        .put("type", "OBJECT")
                        .put("properties", new JSONObject()
                            .put("said", new JSONObject().put("type", "STRING")))
                        .put("required", new JSONArray().put("said"))));

            conn = (java.net.HttpURLConnection)
                new URL(endpoint() + java.net.URLEncoder.encode(model, "UTF-8") + ":generateContent")
                    .openConnection();
            conn.setRequestMethod("POST");
            // Shorter timeouts than the one-shot requests, since segments last at most about 12 s
            // and recording waits on this call.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-goog-api-key", key);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // 32 bytes per millisecond at 16 kHz 16-bit mono. For example, 54,400 bytes log as
            // 1700 ms.
            Log.i(TAG, "review " + (pcm.length / 32 /* ms at 16 kHz 16-bit */) + " ms of audio"
                + ", model=" + model + " → HTTP " + code);
            // A worker replaced by a new start while its request ran sends nothing and leaves the
            // new session alone.
            if (worker != Thread.currentThread()) return;

            // Every failure below emits an error state and clears listening, so the record loop
            // exits after this call returns and the recorder is released.
            if (code == 429) {
                state("error", "quota");
                listening = false;
                return;
            }
            if (code == 400 || code == 401 || code == 403) {
                state("error", "auth");
                listening = false;
                return;
            }
            if (code == 404) {
                state("error", "model");
                listening = false;
                return;
            }
            // The same status-to-code mapping as the one-shot requests, delivered as state events.
            if (code >= 500) { state("error", "busy"); listening = false; return; }
            if (code >= 300) { state("error", "error"); listening = false; return; }

            String resp = read(conn.getInputStream());
            // The first part's text is itself JSON, parsed again on the next line.
            String text = new JSONObject(resp)
                .getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts")
                .getJSONObject(0).getString("text");

            // optString defaults to "" when "said" is absent. Whitespace-only output also counts
            // as empty.
            String said = new JSONObject(text).optString("said", "").trim();
            if (said.isEmpty()) {
                // Nothing recognizable was said; listening goes on.
                state("reprompt", null);
                return;
            }

            // The model reports no confidence, so a fixed value is sent.
            JSObject out = new JSObject();
            out.put("text", said);
            out.put("confidence", 0.9);
            // The "final" event carries {text, confidence}. Confidence is always 0.9.
            notifyListeners("final", out);
        } catch (java.net.SocketTimeoutException e) {
            Log.i(TAG, "review failed: timeout (model=" + model + ")");
            // Each catch logs first and then applies the same stale-worker check, so a replaced
            // worker reports nothing.
            if (worker != Thread.currentThread()) return;
            state("error", "timeout");
            listening = false;
        } catch (java.net.UnknownHostException | java.net.ConnectException e) {
            Log.i(TAG, "review failed: offline");
            if (worker != Thread.currentThread()) return;
            state("error", "offline");
            listening = false;
        } catch (Exception e) {
            Log.i(TAG, "review failed: " + e.getClass().getSimpleName());
            if (worker != Thread.currentThread()) return;
            state("error", "error");
            listening = false;
        } finally {
            // Disconnecting releases the socket, whether the call succeeded, failed or was stale.
            if (conn != null) conn.disconnect();
        }
    }

    // --- Helpers -----------------------------------------------------------------------------

    private void state(String value, String error) {
        // Builds the payload of a "state" event. The "error" key appears only when a reason is
        // given.
        JSObject o = new JSObject();
        o.put("state", value);
        if (error != null) o.put("error", error);
        notifyListeners("state", o);
    }

    // Bytes in a canonical PCM WAV header: 12 for RIFF, 24 for the fmt chunk and 8 for the data
    // chunk header.
    private static final int WAV_HEADER_SIZE = 44;

    private static byte[] wav(byte[] pcm) {
        // WAV header fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes: the 36 remaining header bytes
        // plus the data. For example, 54,400 PCM bytes give 54,436.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length + 36)
         .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000, block
        // align 2, 16 bits per sample. It must match the AudioRecord settings in record().
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
         .putShort((short) 1).putShort((short) 1).putInt(RATE)
         .putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        // The output is header plus data. For example, 54,400 PCM bytes give 54,444.
        byte[] out = new byte[pcm.length + b.capacity()];
        System.arraycopy(b.array(), 0, out, 0, b.capacity());
        System.arraycopy(pcm, 0, out, b.capacity(), pcm.length);
        return out;
    }

    // Reads the stream to its end and decodes it as UTF-8. It does not close the stream; the
    // callers' disconnect() releases it.
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
