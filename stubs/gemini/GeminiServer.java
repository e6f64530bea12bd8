/*
 * Stand-in for the Gemini API server, on loopback. It answers the calls that GeminiPlugin makes
 * (GET models/ and POST models/<model>:generateContent) from what they carry, with no language
 * model behind it: a transcription says the expected text when its audio carries sound and nothing
 * when it is silent; notes name each expected word that the heard text lacks; feedback puts silent
 * audio out of scope. A key other than the one it was given is refused (401), an unknown model is
 * 404, failNext(code) makes the next call fail with that status, and holdNext(ms) makes it wait that
 * long first. It answers one call at a time.
 */
package gemini;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeminiServer implements AutoCloseable {
    /** The models it serves: name, then the methods each supports. */
    private static final String[][] MODELS = {
        {"models/gemini-2.5-flash", "generateContent", "countTokens"},
        {"models/gemini-2.5-pro", "generateContent"},
        {"models/text-embedding-004", "embedContent"},
        {"models/learnlm-2.0-flash", "generateContent"},
    };
    private static final int LOUD = 500;

    private final HttpServer server;
    private final String key;
    private volatile int failNext;
    private volatile long holdNext;
    private volatile int generated;
    private volatile byte[] lastAudio;

    public GeminiServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1beta/models/", this::handle);
        server.start();
    }

    /** The base of the API, for the setting sunan.gemini.endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/models/";
    }

    public void failNext(int status) {
        failNext = status;
    }

    public void holdNext(long millis) {
        holdNext = millis;
    }

    /** How many generateContent calls it has answered with content. */
    public int generated() {
        return generated;
    }

    /** The WAV of the last call that carried audio. */
    public byte[] lastAudio() {
        return lastAudio;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            long hold = holdNext;
            holdNext = 0;
            if (hold > 0) LockSupport.parkNanos(hold * 1_000_000L);
            int status = failNext;
            failNext = 0;
            if (status != 0) {
                send(exchange, status, error(status, "failed on request"));
            } else if (!key.equals(exchange.getRequestHeaders().getFirst("x-goog-api-key"))) {
                send(exchange, 401, error(401, "API key not valid"));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, models());
            } else {
                String path = URLDecoder.decode(exchange.getRequestURI().getPath(), StandardCharsets.UTF_8);
                String model = path.substring("/v1beta/models/".length()).replaceFirst(":generateContent$", "");
                if (!serves(model)) send(exchange, 404, error(404, "model not found"));
                else send(exchange, 200, generate(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"bad request\"}}");
        }
    }

    private static String error(int status, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)).toString();
    }

    private static String models() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] m : MODELS) {
            list.put(new JSONObject().put("name", m[0])
                    .put("supportedGenerationMethods", new JSONArray(Arrays.asList(m).subList(1, m.length))));
        }
        return new JSONObject().put("models", list).toString();
    }

    private static boolean serves(String model) {
        for (String[] m : MODELS) {
            if (m[0].equals("models/" + model) && Arrays.asList(m).contains("generateContent")) return true;
        }
        return false;
    }

    private String generate(JSONObject request) throws JSONException {
        JSONArray parts = request.getJSONArray("contents").getJSONObject(0).getJSONArray("parts");
        String prompt = "";
        byte[] wav = null;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (part.has("text")) prompt = part.getString("text");
            if (part.has("inline_data")) {
                wav = Base64.getDecoder().decode(part.getJSONObject("inline_data").getString("data"));
                lastAudio = wav;
            }
        }
        JSONObject asked = request.getJSONObject("generationConfig").getJSONObject("responseSchema").getJSONObject("properties");
        JSONObject answer;
        if (asked.has("said")) {
            // The prompt ends with the expected text, after its last line that ends with a colon.
            answer = new JSONObject().put("said", loud(wav) ? prompt.substring(prompt.lastIndexOf(":\n") + 2) : "");
        } else if (asked.has("ayat")) {
            answer = new JSONObject().put("ayat", new JSONArray()).put("notes", new JSONArray()).put("outOfScope", !loud(wav));
        } else {
            answer = new JSONObject().put("notes", notes(prompt));
        }
        generated++;
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", answer.toString()))))))
                .toString();
    }

    /** Whether 16-bit PCM after the 44-byte header is louder than a whisper. */
    private static boolean loud(byte[] wav) {
        if (wav == null || wav.length <= 44) return false;
        ByteBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int n = 0;
        for (; pcm.remaining() >= 2; n++) {
            short s = pcm.getShort();
            sum += (double) s * s;
        }
        return n > 0 && Math.sqrt(sum / n) > LOUD;
    }

    /**
     * The notes prompt holds three blocks apart by blank lines: a line and the expected ayat
     * ("ayah text" a line), a line and what was heard, then the instructions.
     */
    private static JSONArray notes(String prompt) throws JSONException {
        String[] blocks = prompt.split("\n\n");
        Set<String> heard = new HashSet<>(Arrays.asList(words(blocks[1].substring(blocks[1].indexOf('\n') + 1))));
        JSONArray notes = new JSONArray();
        // With no expected ayat the first block is its header line alone.
        int header = blocks[0].indexOf('\n');
        for (String line : (header < 0 ? "" : blocks[0].substring(header + 1)).split("\n")) {
            String[] w = words(line);
            if (w.length == 0) continue;
            String number = w[0].substring(w[0].indexOf(':') + 1);
            for (int i = 1; i < w.length; i++) {
                if (!heard.contains(w[i])) {
                    notes.put(new JSONObject().put("ayah", Integer.parseInt(number)).put("word", w[i])
                            .put("note", "\u0644\u0645 \u062a\u064f\u0633\u0645\u0639 \u0647\u0630\u0647 \u0627\u0644\u0643\u0644\u0645\u0629"));
                }
            }
        }
        return notes;
    }

    private static String[] words(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }
}
