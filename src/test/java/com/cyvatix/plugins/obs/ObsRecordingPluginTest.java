/*
 * Drives ObsRecordingPlugin the way its host does, through init, the settings panel, song start
 * and end, and shutdown, against a FakeObs started anew for each test in its own temporary folder.
 * Settings reach the plug-in as an obs.properties file written into the plug-in data directory
 * before init, and the tests read that file back to check what was saved. Most assertions compare
 * FakeObs's request log, pinning down both which OBS requests are sent and their order. Panel
 * widgets are found by label and button text.
 */
package com.cyvatix.plugins.obs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PluginContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ../shared/JOBS.md, driven as the host drives the plug-in, against FakeObs. */
class ObsRecordingPluginTest {

    /**
     * Must match FakeObs's log byte for byte; Gson prints properties in insertion order, which is
     * setFilenameFormatting's order.
     */
    private static final String DEFAULT_FORMATTING = "SetProfileParameter {\"parameterCategory\":\"Output\","
            + "\"parameterName\":\"FilenameFormatting\",\"parameterValue\":\"%CCYY-%MM-%DD %hh-%mm-%ss\"}";

    /**
     * JUnit makes a new empty folder for each test and deletes it after, so files never carry over
     * between tests.
     */
    @TempDir File tmp;
    private FakeObs obs;
    private File dataDir;

    @BeforeEach
    void startObs() throws Exception {
        // obs is the fake's record directory and data holds obs.properties.
        File recordDir = new File(tmp, "obs");
        recordDir.mkdirs();
        dataDir = new File(tmp, "data");
        dataDir.mkdirs();
        obs = new FakeObs(recordDir);
    }

    @AfterEach
    void stopObs() throws Exception {
        obs.close();
    }

    /**
     * With no arguments no file is written and the plug-in loads its defaults; otherwise the
     * arguments are read in pairs, key then value.
     */
    private ObsRecordingPlugin load(String... keysAndValues) throws IOException {
        if (keysAndValues.length > 0) {
            Properties p = new Properties();
            for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            try (FileOutputStream out = new FileOutputStream(new File(dataDir, "obs.properties"))) { p.store(out, null); }
        }
        ObsRecordingPlugin plugin = new ObsRecordingPlugin();
        plugin.init(new PluginContext() {
            @Override public Logger getLogger()      { return Logger.getLogger("test"); }
            @Override public File getPluginDataDir() { return dataDir; }
        });
        return plugin;
    }

    private ObsRecordingPlugin loadSongSetup() throws IOException {
        return load("enabled", "true", "port", String.valueOf(obs.getPort()), "password", FakeObs.PASSWORD,
                "output.dir", new File(tmp, "out/songs").getPath(), "scene.enabled", "true",
                "scene.intro", "Intro", "scene.intro.ms", "300", "scene.singing", "Singing", "scene.applause", "Applause",
                "scene.idle", "Idle", "lt.enabled", "true", "lt.source", "LowerThird");
    }

    /**
     * Reads the file afresh on each call, so it shows whatever the plug-in wrote last.
     */
    private Properties saved() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dataDir, "obs.properties"))) { p.load(in); }
        return p;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test((T) c)) return (T) c;
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JTextField field(JPanel panel, String label) {
        // A labelled field is a two-child JPanel whose first child is a JLabel with exactly this
        // text; the second child is taken as the field.
        JPanel row = find(panel, JPanel.class, r -> r.getComponentCount() == 2
                && r.getComponent(0) instanceof JLabel && ((JLabel) r.getComponent(0)).getText().equals(label));
        return (JTextField) row.getComponent(1);
    }

    private static void click(JPanel panel, String button) {
        // doClick runs the button's listeners on this thread before returning, so their effects
        // show on the next line.
        find(panel, JButton.class, b -> b.getText().equals(button)).doClick();
    }

    @Test
    void loadReadsSettingsOrDefaultsAndADisabledPluginIgnoresSongs() throws Exception {
        // No obs.properties exists yet, so the panel shows ObsRecordingConfig's defaults.
        JPanel defaults = load().getConfigPanel();
        assertEquals("127.0.0.1", field(defaults, "Host:").getText());
        assertEquals("4455", field(defaults, "Port:").getText());
        assertEquals(".mkv", field(defaults, "File extension:").getText());

        ObsRecordingPlugin plugin = load("enabled", "false", "port", String.valueOf(obs.getPort()));
        assertEquals(String.valueOf(obs.getPort()), field(plugin.getConfigPanel(), "Port:").getText());
        plugin.onSongStarted(new PlaybackEvent("Ann", "Song"));
        // With enabled false a song start sends nothing at all, not even the GetVersion a connect
        // would send.
        assertTrue(obs.requests.isEmpty());
    }

    @Test
    void songStartRecordsUnderThePerSongNameWithScenesAndLowerThird() throws Exception {
        ObsRecordingPlugin plugin = loadSongSetup();
        long before = System.currentTimeMillis();
        plugin.onSongStarted(new PlaybackEvent("AC/DC", "Back: In Black 100%"));
        // onSongStarted returns only after the 300 ms intro, so at least that much time has
        // passed.
        assertTrue(System.currentTimeMillis() - before >= 300, "the intro scene stays for scene.intro.ms");

        List<String> r = obs.requests;
        assertEquals("GetVersion {}", r.get(0));
        // The requested name is the timestamp plus sanitized singer and title: '/', ':' and '%'
        // become '_', e.g. "AC/DC" gives "AC_DC" and "Back: In Black 100%" gives "Back_ In Black
        // 100_".
        assertTrue(r.get(1).matches("SetProfileParameter \\{.*\"parameterValue\":"
                + "\"\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d - AC_DC - Back_ In Black 100_\"}"), r.get(1));
        // The lower third gets the names unchanged, joined by a newline; only the file name is
        // sanitized.
        assertEquals(List.of("StartRecord {}", "SetCurrentProgramScene {\"sceneName\":\"Intro\"}",
                "SetCurrentProgramScene {\"sceneName\":\"Singing\"}",
                "SetInputSettings {\"inputName\":\"LowerThird\",\"inputSettings\":{\"text\":\"AC/DC\\nBack: In Black 100%\"},\"overlay\":true}"),
                r.subList(2, r.size()));
    }

    @Test
    void songEndMovesTheFinishedFileToTheOutputFolderAndResetsObs() throws Exception {
        ObsRecordingPlugin plugin = loadSongSetup();
        plugin.onSongStarted(new PlaybackEvent("Ann", "Song"));
        // Index where this song's end requests begin.
        int started = obs.requests.size();
        plugin.onSongEnded();

        // Order on song end: stop, restore the default formatting, switch to Applause, then clear
        // the lower third.
        assertEquals(List.of("StopRecord {}", DEFAULT_FORMATTING, "SetCurrentProgramScene {\"sceneName\":\"Applause\"}",
                "SetInputSettings {\"inputName\":\"LowerThird\",\"inputSettings\":{\"text\":\"\"},\"overlay\":true}"),
                obs.requests.subList(started, obs.requests.size()));
        File[] songs = new File(tmp, "out/songs").listFiles();
        assertEquals(1, songs.length);
        // endsWith because the timestamp prefix differs from run to run.
        assertTrue(songs[0].getName().endsWith(" - Ann - Song.mkv"), songs[0].getName());
        // This content proves the move waited for the fake's delayed write instead of taking the
        // empty file.
        assertEquals("whole recording", Files.readString(songs[0].toPath()));
        // The file was moved, not copied, out of OBS's folder.
        assertEquals(0, obs.recordDir.list().length);

        // A missed song end: the next start first finishes the running recording under its own song.
        plugin.onSongStarted(new PlaybackEvent("Bob", "First"));
        plugin.onSongStarted(new PlaybackEvent("Cy", "Second"));
        plugin.onSongEnded();
        List<String> names = List.of(new File(tmp, "out/songs").list());
        // Ann's file plus Bob's, finished by Cy's start, and Cy's, finished by the end.
        assertEquals(3, names.size());
        assertTrue(names.stream().anyMatch(n -> n.endsWith(" - Bob - First.mkv")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.endsWith(" - Cy - Second.mkv")), names.toString());
    }

    @Test
    void settingsPanelSaveBuildsANewManagerAndClosingWritesTheSettings() throws Exception {
        ObsRecordingPlugin plugin = load();
        JPanel panel = plugin.getConfigPanel();
        // Only the widgets change; nothing is stored until Save is clicked.
        find(panel, JCheckBox.class, b -> b.getText().equals("Enable OBS recording")).setSelected(true);
        field(panel, "Port:").setText(String.valueOf(obs.getPort()));
        field(panel, "Password:").setText(FakeObs.PASSWORD);
        // The "Settings saved." message box is all that a headless run can't show.
        assertThrows(HeadlessException.class, () -> click(panel, "Save Settings"));
        assertEquals("true", saved().getProperty("enabled"));
        assertEquals(String.valueOf(obs.getPort()), saved().getProperty("port"));
        plugin.onSongStarted(new PlaybackEvent("Ann", "Song"));
        // The song reaches the fake, so the manager now uses the saved port and password.
        assertTrue(obs.requests.contains("StartRecord {}"));

        field(panel, "Output directory:").setText("/tmp/karaoke");
        // Closing the panel saves its fields as well, without Save.
        plugin.onConfigPanelClosed();
        assertEquals("/tmp/karaoke", saved().getProperty("output.dir"));
    }

    @Test
    void testConnectionReportsTheVersionOrWhyItFailed() throws Exception {
        JPanel panel = load().getConfigPanel();
        field(panel, "Port:").setText(String.valueOf(obs.getPort()));
        field(panel, "Password:").setText(FakeObs.PASSWORD);
        // The result appears in a label on the panel, found by its text.
        click(panel, "Test Connection");
        assertTrue(find(panel, JLabel.class, l -> l.getText().equals("Connected to OBS v29.0.2")) != null);

        field(panel, "Password:").setText("wrong");
        click(panel, "Test Connection");
        // The fake's close reason for a wrong hash is passed through into the label.
        assertTrue(find(panel, JLabel.class, l -> l.getText().startsWith("Connection failed: ")
                && l.getText().contains("Authentication failed.")) != null);

        // With the server stopped the connect itself fails, giving the "Cannot connect" text from
        // ensureConnected.
        obs.close();
        click(panel, "Test Connection");
        assertTrue(find(panel, JLabel.class, l -> l.getText().startsWith("Connection failed: Cannot connect")) != null);
    }

    @Test
    void shutdownRestoresTheDefaultFormattingAndDisconnects() throws Exception {
        ObsRecordingPlugin plugin = loadSongSetup();
        plugin.onSongStarted(new PlaybackEvent("Ann", "Song"));
        plugin.shutdown();
        // The close arrives on another thread; waits up to 50 × 20 ms = 1 s for the fake to log
        // it.
        for (int i = 0; i < 50 && !obs.requests.contains("closed"); i++) Thread.sleep(20);
        List<String> r = obs.requests;
        // The last two entries: the default formatting put back, then the disconnect.
        assertEquals(List.of(DEFAULT_FORMATTING, "closed"), r.subList(r.size() - 2, r.size()));
    }

    @Test
    void managerSwitchesToIdleAndForceStopsWithOrWithoutASession() throws Exception {
        // Drives the manager directly, with no plug-in or obs.properties.
        ObsRecordingConfig config = obs.config();
        config.sceneControlEnabled = true;
        config.idleSceneName = "Idle";
        ObsRecordingManager manager = new ObsRecordingManager(config);

        manager.switchToIdleScene();
        assertTrue(obs.requests.contains("SetCurrentProgramScene {\"sceneName\":\"Idle\"}"));

        // Nothing records: OBS's 501 counts as already stopped.
        assertEquals(null, manager.forceStopRecording());
        // The default formatting is restored even when nothing was recording.
        assertTrue(obs.requests.contains(DEFAULT_FORMATTING));

        manager.onSongPlaybackStarted("Ann", "Song");
        assertTrue(manager.isRecordingActive());
        File file = manager.forceStopRecording();
        assertFalse(manager.isRecordingActive());
        // The returned file holds the full content, so the finalizer waited for the delayed write.
        assertEquals("whole recording", Files.readString(file.toPath()));
        manager.shutdown();
    }
}
