/*
 * Speaks obs-websocket 5 to OBS over one WebSocket. ensureConnected opens the socket, reads the
 * Hello (op 0), sends Identify (op 1) with the password hashed against the server's salt and
 * challenge, waits for Identified (op 2) and then asks GetVersion. The library's callbacks run on
 * their own thread and only push parsed messages, plus a made-up close marker, into the shared
 * inbox queue; the calling thread drains it in receive, which picks messages by op. Every public
 * request method goes through request, which sends op 6 and loops until the op 7 response bearing
 * its own requestId arrives, and turns a false result into an IOException.
 */
package com.cyvatix.plugins.obs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A connection to OBS Studio's WebSocket server, protocol 5 (rpcVersion 1). The connection settings
 * are taken when the client is built, so edits to the config reach only clients built later.
 * Requests are sent one at a time and each waits for the response with its own requestId.
 */
public class ObsWebSocketClient {

    /**
     * Bounds both connectBlocking and each receive, so a silent OBS gives an IOException after 10
     * s instead of blocking the caller.
     */
    private static final long TIMEOUT_MS = 10000;
    /** Put into the inbox when the socket closes, with d.code and d.reason. */
    private static final int OP_CLOSED = -1;

    private final String host;
    private final int port;
    private final String password;
    private final String websocketPath;

    /**
     * Written by the socket's callback thread and read by the caller's thread; messages that
     * arrive while nobody waits stay queued until a later receive reads and skips them or
     * ensureConnected clears the queue.
     */
    private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();
    /**
     * Set only once connectBlocking succeeds and cleared by disconnect; request treats null or a
     * closed socket as not connected.
     */
    private WebSocketClient socket;
    /**
     * Null until a connect gets as far as GetVersion.
     */
    private String obsVersion;

    public ObsWebSocketClient(ObsRecordingConfig config) {
        this.host = config.host;
        this.port = config.port;
        this.password = config.password;
        this.websocketPath = config.websocketPath == null || config.websocketPath.isEmpty() ? "/" : config.websocketPath;
    }

    /** Connects, identifies and asks OBS's version, unless the connection is already open. */
    public void ensureConnected() throws IOException {
        // An open socket is reused as it is, with no new Identify or version query.
        if (socket != null && socket.isOpen()) {
            return;
        }
        // Drops a socket that exists but has closed, and empties the inbox so a stale Hello or
        // close marker cannot answer the receive calls below.
        disconnect();
        inbox.clear();
        URI uri;
        try {
            uri = new URI("ws://" + host + ":" + port + websocketPath);
        } catch (URISyntaxException e) {
            throw new IOException("Bad OBS address: " + e.getMessage());
        }
        // A one-slot array lets the anonymous listener, running on the library's thread, hand its
        // last error back for the failure message.
        Exception[] error = new Exception[1];
        WebSocketClient ws = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) {
                inbox.add(JsonParser.parseString(message).getAsJsonObject());
            }
            @Override public void onClose(int code, String reason, boolean remote) {
                JsonObject d = new JsonObject();
                d.addProperty("code", code);
                d.addProperty("reason", reason);
                // A close becomes an op -1 message so that a caller blocked in receive fails at
                // once rather than at the timeout.
                inbox.add(message(OP_CLOSED, d));
            }
            @Override public void onError(Exception e) { error[0] = e; }
        };
        try {
            // connectBlocking returns false when the handshake fails or times out; the half-open
            // client is closed and the listener's error, if any, goes into the message.
            if (!ws.connectBlocking(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                ws.close();
                throw new IOException("Cannot connect to " + uri + ": "
                        + (error[0] == null ? "no answer" : error[0].getMessage()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while connecting to " + uri);
        }
        // Assigned before identification because request, used for GetVersion, needs the open
        // socket in this field.
        socket = ws;
        try {
            // OBS opens with Hello; its authentication object is present only when the server asks
            // for a password.
            JsonObject hello = receive(0);
            JsonObject identify = new JsonObject();
            identify.addProperty("rpcVersion", 1);
            // A mask of 0 asks for no events (op 5), so the inbox holds only replies this client
            // waits for.
            identify.addProperty("eventSubscriptions", 0);
            if (hello.has("authentication")) {
                JsonObject auth = hello.getAsJsonObject("authentication");
                // Protocol 5's auth string: secret = base64(SHA-256(password + salt)), then
                // base64(SHA-256(secret + challenge)); the password itself is never sent.
                String secret = sha256Base64(password + auth.get("salt").getAsString());
                identify.addProperty("authentication", sha256Base64(secret + auth.get("challenge").getAsString()));
            }
            socket.send(message(1, identify).toString());
            // A rejected password shows up here as the close marker rather than op 2, and receive
            // puts its reason in the IOException.
            receive(2);
            obsVersion = request("GetVersion", null).get("obsVersion").getAsString();
        } catch (IOException | RuntimeException e) {
            // A socket that opened but never identified is closed again; otherwise the next
            // ensureConnected would find it open and reuse it.
            disconnect();
            throw e;
        }
    }

    public String getObsVersion() {
        return obsVersion;
    }

    public void disconnect() {
        WebSocketClient ws = socket;
        // Cleared before closing, so request sees "not connected" from here on and a second
        // disconnect returns at once.
        socket = null;
        if (ws == null) {
            return;
        }
        try {
            // onClose still queues a close marker; the inbox.clear in the next ensureConnected
            // discards it.
            ws.closeBlocking();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void startRecord() throws IOException {
        request("StartRecord", null);
    }

    /** Returns the full path of the file that OBS is finishing. */
    public String stopRecord() throws IOException {
        JsonObject response = request("StopRecord", null);
        // Null when OBS's response carries no outputPath.
        return response.has("outputPath") ? response.get("outputPath").getAsString() : null;
    }

    public void setFilenameFormatting(String formatting) throws IOException {
        // Sets the current profile's Output/FilenameFormatting, which OBS uses to name the next
        // recording; the value is sent as given.
        JsonObject data = new JsonObject();
        data.addProperty("parameterCategory", "Output");
        data.addProperty("parameterName", "FilenameFormatting");
        data.addProperty("parameterValue", formatting);
        request("SetProfileParameter", data);
    }

    public void setCurrentProgramScene(String sceneName) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("sceneName", sceneName);
        request("SetCurrentProgramScene", data);
    }

    public void setInputText(String inputName, String text) throws IOException {
        JsonObject settings = new JsonObject();
        settings.addProperty("text", text);
        JsonObject data = new JsonObject();
        data.addProperty("inputName", inputName);
        data.add("inputSettings", settings);
        // overlay true merges the text into the input's existing settings instead of replacing
        // them all.
        data.addProperty("overlay", true);
        request("SetInputSettings", data);
    }

    public String getRecordDirectory() throws IOException {
        return request("GetRecordDirectory", null).get("recordDirectory").getAsString();
    }

    /** Sends one request and returns its responseData (empty when OBS sent none). */
    private JsonObject request(String requestType, JsonObject requestData) throws IOException {
        // Fails before sending when ensureConnected has not succeeded or the socket has since
        // closed.
        if (socket == null || !socket.isOpen()) {
            throw new IOException(requestType + ": not connected to OBS");
        }
        // A fresh UUID lets the loop below tell this response from any stale op 7 still queued,
        // e.g. one left by an earlier request that timed out.
        String requestId = UUID.randomUUID().toString();
        JsonObject d = new JsonObject();
        d.addProperty("requestType", requestType);
        d.addProperty("requestId", requestId);
        if (requestData != null) {
            d.add("requestData", requestData);
        }
        socket.send(message(6, d).toString());
        while (true) {
            JsonObject response = receive(7);
            // Responses to other requests are read and dropped; each receive restarts its own 10 s
            // deadline.
            if (!requestId.equals(response.get("requestId").getAsString())) {
                continue;
            }
            JsonObject status = response.getAsJsonObject("requestStatus");
            // A false result throws with OBS's code, e.g. "StopRecord failed (code 501): output
            // not running".
            if (!status.get("result").getAsBoolean()) {
                int code = status.get("code").getAsInt();
                // 501 is OBS's OutputNotRunning, which it sends without a comment.
                String comment = status.has("comment") ? status.get("comment").getAsString()
                        : code == 501 ? "output not running" : "no comment";
                throw new IOException(requestType + " failed (code " + code + "): " + comment);
            }
            // Returns a new empty object when OBS omits responseData, so callers never get null.
            return response.has("responseData") ? response.getAsJsonObject("responseData") : new JsonObject();
        }
    }

    /** Waits, bounded, for the next message with this op and returns its d. */
    private JsonObject receive(int op) throws IOException {
        // One deadline for this call: skipped messages do not extend it, and the poll timeout
        // shrinks toward 0 as it nears.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            JsonObject msg;
            try {
                msg = inbox.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for OBS");
            }
            // poll returns null once the deadline passes with the queue empty.
            if (msg == null) {
                throw new IOException("No answer from OBS within " + TIMEOUT_MS / 1000 + " s");
            }
            JsonObject d = msg.getAsJsonObject("d");
            // A close marker ends any wait, whatever op was asked for, e.g. a failed login gives
            // "OBS closed the connection (4009): Authentication failed.".
            if (msg.get("op").getAsInt() == OP_CLOSED) {
                throw new IOException("OBS closed the connection (" + d.get("code").getAsInt() + "): " + d.get("reason").getAsString());
            }
            // Messages of other ops are discarded here, not put back.
            if (msg.get("op").getAsInt() == op) {
                return d;
            }
        }
    }

    /**
     * Wraps a payload in the protocol's envelope {"op": op, "d": d}.
     */
    private static JsonObject message(int op, JsonObject d) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", op);
        msg.add("d", d);
        return msg;
    }

    /**
     * Base64 of the SHA-256 digest of the UTF-8 bytes; every Java runtime must provide SHA-256, so
     * the checked exception becomes an IllegalStateException.
     */
    private static String sha256Base64(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
