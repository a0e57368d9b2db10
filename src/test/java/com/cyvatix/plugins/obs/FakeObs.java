/*
 * Runs a WebSocket server on a free loopback port that answers like OBS's obs-websocket 5. Each
 * connection gets a Hello with an authentication challenge; an Identify with the right hash gets
 * Identified, and a wrong one closes the connection with 4009. Each request is logged into
 * requests before it is answered, so tests see exactly what was asked and in what order. The
 * formatting, recording and recordingName fields carry recording state across requests:
 * SetProfileParameter sets the formatting that a later StartRecord freezes and StopRecord uses to
 * name the file in recordDir.
 */
package com.cyvatix.plugins.obs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Plays OBS Studio's side of obs-websocket 5 on loopback, as ../shared/obs/README.md describes the
 * real one: password "s3cret", scenes Intro, Singing, Applause, Idle and the input LowerThird.
 * StartRecord while recording answers 500. StopRecord answers at once with an empty file, which is
 * written whole a moment later.
 */
class FakeObs extends WebSocketServer {

    /**
     * Shared with the tests so they configure the same password that onMessage checks.
     */
    static final String PASSWORD = "s3cret";
    /**
     * The scene and input names that exist; scene and input requests for any other name fail with
     * 600.
     */
    private static final List<String> NAMES = Arrays.asList("Intro", "Singing", "Applause", "Idle", "LowerThird");

    /** Each request as "Type {requestData}", and "closed" when a client goes. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Reported by GetRecordDirectory, so the finalizer's auto-detection finds the files StopRecord
     * writes here.
     */
    final File recordDir;
    /**
     * Released in onStart; the constructor waits on it so the server is listening and getPort is
     * known before any test connects.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Starts as OBS's default formatting, the same value the tests expect the plug-in to restore.
     */
    private String formatting = "%CCYY-%MM-%DD %hh-%mm-%ss";
    private boolean recording;
    /** The filename formatting when recording started, as OBS names the file then. */
    private String recordingName;

    FakeObs(File recordDir) throws InterruptedException {
        // Port 0 lets the operating system pick a free port, read later through getPort.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.recordDir = recordDir;
        setReuseAddr(true);
        // The library's server can leave an answer queued until the connection's next write (its
        // selector may drop a write request made while it flushes). Its ping every 2 s is such a write.
        setConnectionLostTimeout(2);
        // start runs the server on its own thread, so construction waits on started before
        // returning.
        start();
        started.await();
    }

    @Override public void onStart() { started.countDown(); }
    @Override public void onError(WebSocket conn, Exception e) {}
    /**
     * Logged as "closed" so tests can wait for a client to disconnect.
     */
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { requests.add("closed"); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Hello with a fixed challenge and salt; the client must send Identify next.
        conn.send("{\"op\":0,\"d\":{\"obsWebSocketVersion\":\"5.1.0\",\"rpcVersion\":1,"
                + "\"authentication\":{\"challenge\":\"chal\",\"salt\":\"salt\"}}}");
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        JsonObject d = msg.getAsJsonObject("d");
        // Identify (op 1) is checked and answered here; every other message is treated as a
        // Request (op 6).
        if (msg.get("op").getAsInt() == 1) {
            // The same two-step hash the client computes, so only the configured password passes.
            String expected = sha(sha(PASSWORD + "salt") + "chal");
            if (!d.has("authentication") || !expected.equals(d.get("authentication").getAsString())) {
                conn.close(4009, "Authentication failed.");
            } else {
                conn.send("{\"op\":2,\"d\":{\"negotiatedRpcVersion\":1}}");
            }
            return;
        }
        String type = d.get("requestType").getAsString();
        JsonObject data = d.has("requestData") ? d.getAsJsonObject("requestData") : new JsonObject();
        // Logged before any check, so failed requests appear too; a request without data logs as
        // e.g. "StartRecord {}".
        requests.add(type + " " + data);
        JsonObject response = new JsonObject();
        // 100 means success; any other code makes result false below.
        int code = 100;
        String comment = null;
        switch (type) {
            case "GetVersion": response.addProperty("obsVersion", "29.0.2"); break;
            case "GetRecordDirectory": response.addProperty("recordDirectory", recordDir.getPath()); break;
            case "SetProfileParameter": formatting = data.get("parameterValue").getAsString(); break;
            case "StartRecord":
                // A second StartRecord fails with 500 and keeps the first recording's name.
                if (recording) { code = 500; break; }
                recording = true;
                // Frozen now, so a SetProfileParameter sent during recording does not rename this
                // file.
                recordingName = formatting;
                break;
            case "StopRecord":
                // 501 without a comment, which the client reports as "output not running".
                if (!recording) { code = 501; break; }
                recording = false;
                // Named by the frozen formatting with no % expansion, e.g. the default formatting
                // yields a file literally named "%CCYY-%MM-%DD %hh-%mm-%ss.mkv".
                File file = new File(recordDir, recordingName + ".mkv");
                response.addProperty("outputPath", file.getPath());
                writeLater(file);
                break;
            case "SetCurrentProgramScene":
            case "SetInputSettings":
                // Scene requests carry sceneName and input requests inputName; one name list
                // serves both.
                String name = data.has("sceneName") ? data.get("sceneName").getAsString() : data.get("inputName").getAsString();
                if (!NAMES.contains(name)) {
                    code = 600;
                    comment = "No source was found by the name of `" + name + "`.";
                }
                break;
            default: code = 204;
        }
        JsonObject status = new JsonObject();
        // result is true only for code 100, and responseData is sent even when empty.
        status.addProperty("result", code == 100);
        status.addProperty("code", code);
        if (comment != null) status.addProperty("comment", comment);
        JsonObject answer = new JsonObject();
        answer.addProperty("requestType", type);
        answer.addProperty("requestId", d.get("requestId").getAsString());
        answer.add("requestStatus", status);
        answer.add("responseData", response);
        JsonObject out = new JsonObject();
        out.addProperty("op", 7);
        out.add("d", answer);
        conn.send(out.toString());
    }

    private static void writeLater(File file) {
        try {
            // The empty file exists when StopRecord is answered and the content lands 700 ms
            // later, so a finalizer that took the first file it saw would move an empty one.
            Files.write(file.toPath(), new byte[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        new Thread(() -> {
            try {
                Thread.sleep(700);
                Files.write(file.toPath(), "whole recording".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The same base64 SHA-256 as the client's sha256Base64.
     */
    private static String sha(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Settings, enabled, that reach this OBS. */
    ObsRecordingConfig config() {
        ObsRecordingConfig config = new ObsRecordingConfig();
        config.enabled = true;
        // Only the port and password differ from the config defaults, so host stays 127.0.0.1.
        config.port = getPort();
        config.password = PASSWORD;
        return config;
    }

    void close() throws InterruptedException {
        // Waits up to 1000 ms for the server to stop; after it, new connections are refused.
        stop(1000);
    }
}
