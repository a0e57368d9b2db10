/*
 * Connects the host's playback events to an ObsRecordingManager. init loads settings from
 * obs.properties in the plugin data directory and builds the manager only when enabled. Song start
 * and end events are forwarded to that manager. getConfigPanel builds Swing widgets whose values
 * applyConfig copies into the shared config. Save persists the config and replaces the manager,
 * and Test connects with a throwaway client. The widget fields stay null until the panel has been
 * built at least once, which is why closing the panel checks cbEnabled first.
 */
package com.cyvatix.plugins.obs;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.PluginContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * config is loaded once in init, and the same object is passed to every manager. Edits applied to
 * it therefore reach the running manager's scene and lower-third checks at once. manager is null
 * whenever the plugin was disabled at init or at the last Save.
 */
public class ObsRecordingPlugin implements PlaybackListenerPlugin {

    private PluginContext context;
    private Logger log;
    private ObsRecordingManager manager;
    /**
     * Never null after init, because loadConfig always returns an object, even when reading fails.
     */
    private ObsRecordingConfig config;

    /**
     * Resolved against context.getPluginDataDir() on each load and save.
     */
    private static final String CONFIG_FILE = "obs.properties";

    @Override public String getId()          { return "com.cyvatix.obs"; }
    @Override public String getName()        { return "OBS Recording"; }
    @Override public String getVersion()     { return "1.0.0"; }
    @Override public String getAuthor()      { return "QUP Karaoke"; }
    @Override public String getDescription() { return "Automatic OBS Studio recording control per song"; }

    /**
     * context and log are set before loadConfig because it reads the data directory from context
     * and logs failures through log.
     */
    @Override
    public void init(PluginContext ctx) {
        this.context = ctx;
        this.log = ctx.getLogger();
        this.config = loadConfig();

        if (config.enabled) {
            manager = new ObsRecordingManager(config);
            log.info("[OBS] Plugin initialized (host=" + config.host + ":" + config.port + ")");
        } else {
            log.info("[OBS] Plugin initialized but disabled");
        }
    }

    /**
     * Copies panel values only if a panel was built, then saves either way. The manager is not
     * rebuilt here. Unchecking Enable stops forwarding through the config.enabled checks, while
     * checking it with no manager does nothing until Save or the next init.
     */
    @Override
    public void onConfigPanelClosed() {
        // Catching Throwable keeps any failure from applying or saving inside this method; it is
        // only logged.
        try {
            if (cbEnabled != null) {
                applyConfig();
            }
            saveConfig(config);
        } catch (Throwable e) {
            log.warning("[OBS] saving config failed: " + e);
        }
    }

    @Override
    public void shutdown() {
        if (manager != null) {
            manager.shutdown();
        }
        log.info("[OBS] Plugin shutdown");
    }

    // --- PlaybackListenerPlugin ---

    @Override
    public void onSongStarted(PlaybackEvent event) {
        // Both checks are needed: closing the panel can clear config.enabled while an older
        // manager still exists.
        if (!config.enabled || manager == null) return;
        try {
            manager.onSongPlaybackStarted(event.getSingerName(), event.getSongTitle());
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from the manager reach the host.
            log.warning("[OBS] Failed to start recording: " + e.getMessage());
        }
    }

    @Override
    public void onSongEnded() {
        if (!config.enabled || manager == null) return;
        try {
            // The finalized file the manager returns is not used.
            manager.onSongPlaybackEnded();
        } catch (IOException e) {
            log.warning("[OBS] Failed to stop recording: " + e.getMessage());
        }
    }

    // --- Config UI ---

    private JCheckBox cbEnabled;
    private JTextField tfHost, tfPort, tfDirectory, tfExtension;
    private JPasswordField tfPassword;
    private JCheckBox cbSceneControl;
    private JTextField tfIntroScene, tfSingingScene, tfApplauseScene, tfIdleScene;
    private JSpinner spIntroDuration;
    private JCheckBox cbLowerThird, cbClearLowerThird;
    private JTextField tfLowerThirdSource;
    private JLabel lblStatus;

    /**
     * Each call builds new widgets and rebinds the fields, so applyConfig always reads the latest
     * panel. Initial values come from the live config.
     */
    @Override
    public JPanel getConfigPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("OBS Studio Recording");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(title);
        panel.add(Box.createVerticalStrut(8));

        lblStatus = new JLabel("Not connected");
        lblStatus.setFont(lblStatus.getFont().deriveFont(Font.ITALIC, 11f));
        lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(lblStatus);
        panel.add(Box.createVerticalStrut(8));

        cbEnabled = new JCheckBox("Enable OBS recording", config.enabled);
        cbEnabled.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(cbEnabled);
        panel.add(Box.createVerticalStrut(8));

        // Connection
        JPanel connSection = makeSection("Connection");
        tfHost = addField(connSection, "Host:", config.host, 15);
        tfPort = addField(connSection, "Port:", String.valueOf(config.port), 6);
        tfPassword = new JPasswordField(config.password, 15);
        addFieldRow(connSection, "Password:", tfPassword);
        panel.add(connSection);
        panel.add(Box.createVerticalStrut(8));

        // Recording
        JPanel recSection = makeSection("Recording");
        tfDirectory = addField(recSection, "Output directory:", config.recordingsDirectory, 25);
        tfExtension = addField(recSection, "File extension:", config.extension, 6);
        panel.add(recSection);
        panel.add(Box.createVerticalStrut(8));

        // Scenes
        JPanel sceneSection = makeSection("Scene Control");
        cbSceneControl = new JCheckBox("Enable scene switching", config.sceneControlEnabled);
        sceneSection.add(cbSceneControl);
        sceneSection.add(Box.createVerticalStrut(4));
        tfIntroScene = addField(sceneSection, "Intro scene:", config.introSceneName, 15);
        // The spinner holds whole seconds from 0 to 30, and integer division drops the remainder:
        // 2500 ms shows as 2 and is written back as 2000. SpinnerNumberModel throws
        // IllegalArgumentException for a start value outside its range, so a stored 31000 ms or
        // more, or -1000 ms or less, fails here.
        spIntroDuration = new JSpinner(new SpinnerNumberModel(config.introSceneDurationMs / 1000, 0, 30, 1));
        addFieldRow(sceneSection, "Intro duration (sec):", spIntroDuration);
        tfSingingScene = addField(sceneSection, "Singing scene:", config.singingSceneName, 15);
        tfApplauseScene = addField(sceneSection, "Applause scene:", config.applauseSceneName, 15);
        tfIdleScene = addField(sceneSection, "Idle scene:", config.idleSceneName, 15);
        panel.add(sceneSection);
        panel.add(Box.createVerticalStrut(8));

        // Lower Third
        JPanel ltSection = makeSection("Lower Third");
        cbLowerThird = new JCheckBox("Enable lower third", config.lowerThirdEnabled);
        ltSection.add(cbLowerThird);
        ltSection.add(Box.createVerticalStrut(4));
        tfLowerThirdSource = addField(ltSection, "Source name:", config.lowerThirdSourceName, 15);
        cbClearLowerThird = new JCheckBox("Clear on song end", config.clearLowerThirdOnStop);
        ltSection.add(cbClearLowerThird);
        panel.add(ltSection);
        panel.add(Box.createVerticalStrut(12));

        // Buttons
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnSave = new JButton("Save Settings");
        // Values are applied and written to disk before the old manager shuts down, so the
        // replacement is built from the saved settings.
        btnSave.addActionListener(e -> {
            applyConfig();
            saveConfig(config);
            // Shutdown restores the filename formatting (unless now disabled) and disconnects.
            // Disabled leaves no manager, so songs are ignored. The new manager gets a
            // fresh client built from the edited host, port and password.
            if (manager != null) manager.shutdown();
            manager = config.enabled ? new ObsRecordingManager(config) : null;
            JOptionPane.showMessageDialog(panel, "Settings saved.", "OBS Recording", JOptionPane.INFORMATION_MESSAGE);
        });
        JButton btnTest = new JButton("Test Connection");
        btnTest.addActionListener(e -> testConnection());
        btnRow.add(btnSave);
        btnRow.add(btnTest);
        panel.add(btnRow);

        return panel;
    }

    private JPanel makeSection(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    /**
     * Builds a text field with the given width in columns, adds it as a labelled row, and returns
     * it so the caller can read it later.
     */
    private JTextField addField(JPanel parent, String label, String value, int cols) {
        JTextField tf = new JTextField(value, cols);
        addFieldRow(parent, label, tf);
        return tf;
    }

    /**
     * Places the label and the component side by side, left-aligned, as one row of the section.
     */
    private void addFieldRow(JPanel parent, String label, JComponent field) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(new JLabel(label));
        row.add(field);
        parent.add(row);
    }

    /**
     * Applies the panel values into the live config first, so a test also changes the running
     * manager's scene and lower-third behaviour without saving. The label turns green with the OBS
     * version on success and red with the error text on failure.
     */
    private void testConnection() {
        try {
            applyConfig();
            ObsWebSocketClient test = new ObsWebSocketClient(config);
            test.ensureConnected();
            lblStatus.setText("Connected to OBS v" + test.getObsVersion());
            lblStatus.setForeground(new Color(34, 136, 34));
            test.disconnect();
        } catch (Exception e) {
            lblStatus.setText("Connection failed: " + e.getMessage());
            lblStatus.setForeground(Color.RED);
        }
    }

    /**
     * Needs the panel widgets to exist. Text values are trimmed. An unparseable port keeps the
     * previous one: "44x5" leaves 4455. A spinner value of 5 becomes 5000 ms.
     */
    private void applyConfig() {
        config.enabled = cbEnabled.isSelected();
        config.host = tfHost.getText().trim();
        try { config.port = Integer.parseInt(tfPort.getText().trim()); } catch (Exception ignored) {}
        config.password = new String(tfPassword.getPassword());
        config.recordingsDirectory = tfDirectory.getText().trim();
        config.extension = tfExtension.getText().trim();
        config.sceneControlEnabled = cbSceneControl.isSelected();
        config.introSceneName = tfIntroScene.getText().trim();
        config.introSceneDurationMs = ((Integer) spIntroDuration.getValue()).intValue() * 1000;
        config.singingSceneName = tfSingingScene.getText().trim();
        config.applauseSceneName = tfApplauseScene.getText().trim();
        config.idleSceneName = tfIdleScene.getText().trim();
        config.lowerThirdEnabled = cbLowerThird.isSelected();
        config.lowerThirdSourceName = tfLowerThirdSource.getText().trim();
        config.clearLowerThirdOnStop = cbClearLowerThird.isSelected();
    }

    // --- Config persistence ---

    private ObsRecordingConfig loadConfig() {
        ObsRecordingConfig c = new ObsRecordingConfig();
        try {
            File file = new File(context.getPluginDataDir(), CONFIG_FILE);
            if (!file.exists()) return c;
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(file)) { p.load(in); }
            c.enabled = "true".equals(p.getProperty("enabled", "false"));
            c.host = p.getProperty("host", "127.0.0.1");
            c.port = Integer.parseInt(p.getProperty("port", "4455"));
            c.password = p.getProperty("password", "");
            c.recordingsDirectory = p.getProperty("output.dir", "");
            c.extension = p.getProperty("output.ext", ".mkv");
            c.sceneControlEnabled = "true".equals(p.getProperty("scene.enabled", "false"));
            c.introSceneName = p.getProperty("scene.intro", "");
            c.introSceneDurationMs = Integer.parseInt(p.getProperty("scene.intro.ms", "0"));
            c.singingSceneName = p.getProperty("scene.singing", "");
            c.applauseSceneName = p.getProperty("scene.applause", "");
            c.idleSceneName = p.getProperty("scene.idle", "");
            c.lowerThirdEnabled = "true".equals(p.getProperty("lt.enabled", "false"));
            c.lowerThirdSourceName = p.getProperty("lt.source", "");
            // Unlike the other flags, lt.clear defaults to true when the key is absent.
            c.clearLowerThirdOnStop = "true".equals(p.getProperty("lt.clear", "true"));
            // These keys fall back to the object's own current values, so an absent key leaves the
            // ObsRecordingConfig default.
            c.websocketPath = p.getProperty("websocket.path", c.websocketPath);
            c.autoDetectRecordDirectory = "true".equals(p.getProperty("record.autodetectdir", String.valueOf(c.autoDetectRecordDirectory)));
            c.autoRemuxToMp4 = "true".equals(p.getProperty("remux.mp4", String.valueOf(c.autoRemuxToMp4)));
            c.keepOriginalAfterRemux = "true".equals(p.getProperty("remux.keeporiginal", String.valueOf(c.keepOriginalAfterRemux)));
            c.ffmpegPath = p.getProperty("ffmpeg.path", c.ffmpegPath);
        } catch (Exception e) {
            log.warning("[OBS] loadConfig: " + e.getMessage());
        }
        return c;
    }

    /**
     * Properties.setProperty rejects null values with a NullPointerException, which is logged and
     * aborts the save. websocketPath and ffmpegPath are mapped to "" instead, and a later load
     * reads that "" back rather than the default.
     */
    private void saveConfig(ObsRecordingConfig c) {
        try {
            Properties p = new Properties();
            p.setProperty("enabled", String.valueOf(c.enabled));
            p.setProperty("host", c.host);
            p.setProperty("port", String.valueOf(c.port));
            p.setProperty("password", c.password);
            p.setProperty("output.dir", c.recordingsDirectory);
            p.setProperty("output.ext", c.extension);
            p.setProperty("scene.enabled", String.valueOf(c.sceneControlEnabled));
            p.setProperty("scene.intro", c.introSceneName);
            p.setProperty("scene.intro.ms", String.valueOf(c.introSceneDurationMs));
            p.setProperty("scene.singing", c.singingSceneName);
            p.setProperty("scene.applause", c.applauseSceneName);
            p.setProperty("scene.idle", c.idleSceneName);
            p.setProperty("lt.enabled", String.valueOf(c.lowerThirdEnabled));
            p.setProperty("lt.source", c.lowerThirdSourceName);
            p.setProperty("lt.clear", String.valueOf(c.clearLowerThirdOnStop));
            p.setProperty("websocket.path", c.websocketPath == null ? "" : c.websocketPath);
            p.setProperty("record.autodetectdir", String.valueOf(c.autoDetectRecordDirectory));
            p.setProperty("remux.mp4", String.valueOf(c.autoRemuxToMp4));
            p.setProperty("remux.keeporiginal", String.valueOf(c.keepOriginalAfterRemux));
            p.setProperty("ffmpeg.path", c.ffmpegPath == null ? "" : c.ffmpegPath);
            // The file is opened only after every property is set; opening it truncates the file,
            // so a null value aborts before the saved settings are overwritten.
            File file = new File(context.getPluginDataDir(), CONFIG_FILE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                p.store(out, "OBS Recording Plugin");
            }
        } catch (Exception e) {
            log.warning("[OBS] saveConfig: " + e.getMessage());
        }
    }
}
