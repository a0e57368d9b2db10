/*
 * Checks how ObsWebSocketClient reports failures against a FakeObs server kept in a temporary
 * directory. A request that OBS refuses must raise an IOException whose message gives the request
 * type, then the status code, then the comment OBS sent back.
 */
package com.cyvatix.plugins.obs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObsWebSocketClientTest {

    @TempDir File tmp;

    @Test
    void aRequestThatObsRefusesThrowsWithItsCodeAndComment() throws Exception {
        FakeObs obs = new FakeObs(tmp);
        ObsRecordingConfig config = obs.config();
        ObsWebSocketClient client = new ObsWebSocketClient(config);
        try {
            // This is sent before ensureConnected, so the test expects a refusal rather than an
            // automatic connect.
            assertThrows(IOException.class, client::startRecord);
            client.ensureConnected();
            IOException e = assertThrows(IOException.class, () -> client.setCurrentProgramScene("Nowhere"));
            assertEquals("SetCurrentProgramScene failed (code 600): No source was found by the name of `Nowhere`.", e.getMessage());
            e = assertThrows(IOException.class, client::stopRecord);
            assertEquals("StopRecord failed (code 501): output not running", e.getMessage());
        } finally {
            client.disconnect();
            obs.close();
        }
    }
}
