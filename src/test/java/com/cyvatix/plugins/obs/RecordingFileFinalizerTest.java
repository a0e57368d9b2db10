/*
 * Tests RecordingFileFinalizer in two ways. It checks how a free base name is chosen against files
 * in the folder that FakeObs gives as OBS's record folder, and how a recording is finalized by
 * moving it under the session's name and remuxing it to MP4 with the real ffmpeg on the path.
 */
package com.cyvatix.plugins.obs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingFileFinalizerTest {

    @TempDir File tmp;

    private final RecordingSession session = new RecordingSession("Ann", "Song", "Ann - Song", 0);

    @Test
    void aNameThatIsTakenInObsRecordDirectoryGetsTheFirstFreeNumber() throws Exception {
        FakeObs obs = new FakeObs(tmp);
        ObsRecordingConfig config = obs.config();
        ObsWebSocketClient client = new ObsWebSocketClient(config);
        try {
            client.ensureConnected();
            RecordingFileFinalizer finalizer = new RecordingFileFinalizer(config, client);
            assertEquals("Ann - Song", finalizer.ensureUniqueBaseName("Ann - Song"));
            new File(tmp, "Ann - Song.mkv").createNewFile();
            // The existing .mkv takes the plain name, so numbering starts at (2), not (1).
            assertEquals("Ann - Song (2)", finalizer.ensureUniqueBaseName("Ann - Song"));
            new File(tmp, "Ann - Song (2).mp4").createNewFile();
            config.autoRemuxToMp4 = true;
            // With remuxing on, the .mp4 made under (2) also counts as taken, so the answer moves
            // on to (3).
            assertEquals("Ann - Song (3)", finalizer.ensureUniqueBaseName("Ann - Song"));
        } finally {
            client.disconnect();
            obs.close();
        }
    }

    @Test
    void remuxMakesAnMp4AndKeepsTheOriginalOnlyWhenAskedOrWhenFfmpegFails() throws Exception {
        ObsRecordingConfig config = new ObsRecordingConfig();
        config.recordingsDirectory = new File(tmp, "out").getPath();
        config.autoRemuxToMp4 = true;
        RecordingFileFinalizer finalizer = new RecordingFileFinalizer(config, null);
        // A blank path gives null instead of a file.
        assertNull(finalizer.finalizeRecording(" ", session));

        // The out folder does not exist yet, and keepOriginalAfterRemux is left off, so the test
        // expects no .mkv left beside the MP4.
        File mp4 = finalizer.finalizeRecording(record("a.mkv").getPath(), session);
        assertEquals(new File(tmp, "out/Ann - Song.mp4"), mp4);
        assertTrue(mp4.length() > 0);
        assertFalse(new File(tmp, "out/Ann - Song.mkv").exists());

        config.keepOriginalAfterRemux = true;
        finalizer.finalizeRecording(record("b.mkv").getPath(), session);
        assertTrue(new File(tmp, "out/Ann - Song.mkv").exists());
        Files.delete(new File(tmp, "out/Ann - Song.mkv").toPath());

        // ffmpeg cannot read this text file, so the finalizer is expected to fall back to
        // returning the moved .mkv under the session's name.
        File broken = new File(tmp, "c.mkv");
        Files.writeString(broken.toPath(), "not a video");
        assertEquals(new File(tmp, "out/Ann - Song.mkv"), finalizer.finalizeRecording(broken.getPath(), session));
    }

    /** A tiny recording, made by ffmpeg itself. */
    private File record(String name) throws Exception {
        File file = new File(tmp, name);
        // Output goes to a log file so that a full pipe cannot stall ffmpeg before waitFor
        // returns. At 5 fps, 0.4 s gives two 32x32 frames.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=0.4:size=32x32:rate=5",
                "-c:v", "mpeg4", file.getPath()).redirectErrorStream(true).redirectOutput(new File(tmp, "ffmpeg.log")).start();
        assertEquals(0, p.waitFor());
        return file;
    }
}
