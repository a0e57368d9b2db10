// Stand-in for the karaoke host: loads the OBS plug-in and turns typed commands into the host's calls.
package com.cyvatix.plugin;

import com.cyvatix.plugins.obs.ObsRecordingPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Usage: StandInHost [DATA_DIR], then the commands "start SINGER | TITLE", "end", "config" and
 * "quit" (or the end of input), one a line.
 */
public class StandInHost {

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "data");
        dataDir.mkdirs();
        PlaybackListenerPlugin plugin = new ObsRecordingPlugin();
        System.out.println("Plug-in " + plugin.getId() + ": " + plugin.getName() + " " + plugin.getVersion()
                + " by " + plugin.getAuthor() + " - " + plugin.getDescription());
        Logger logger = Logger.getLogger(plugin.getId());
        plugin.init(new PluginContext() {
            @Override public Logger getLogger()      { return logger; }
            @Override public File getPluginDataDir() { return dataDir; }
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.startsWith("start ")) {
                String[] parts = line.substring(6).split("\\|", 2);
                plugin.onSongStarted(new PlaybackEvent(parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""));
            } else if (line.equals("end")) {
                plugin.onSongEnded();
            } else if (line.equals("config")) {
                SwingUtilities.invokeAndWait(() -> {
                    JDialog dialog = new JDialog((JDialog) null, plugin.getName(), true);
                    dialog.setContentPane(plugin.getConfigPanel());
                    dialog.pack();
                    dialog.setVisible(true);
                    dialog.dispose();
                });
                plugin.onConfigPanelClosed();
            } else if (!line.isEmpty()) {
                System.out.println("Commands: start SINGER | TITLE, end, config, quit");
            }
        }
        plugin.shutdown();
        System.exit(0);
    }
}
