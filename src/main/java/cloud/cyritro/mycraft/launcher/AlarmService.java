/*
 * Polls the server for due calendar entries and rings each new one locally. Alarms get a
 * full-screen dialog with a looping synthesised tone, and reminders get a stacked corner toast
 * with a one-shot tone and a tray notification. Each ringing entry is tracked in `showing` under a
 * composite key. An entry closes when the user acks it (snooze or dismiss, which is posted back to
 * the server) or when a later poll stops reporting it. The first time a key rings, its follow-up
 * action chain runs on its own thread, and `ranSteps` records that so it is not repeated.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Polls for due reminders/alarms and rings them on this machine:
 *  - alarms: a full-screen wake-up takeover (big Snooze + Stop) with a looping sound;
 *  - reminders: an always-on-top corner toast with a small chime, and the OS tray
 *    notification is fired too.
 * Snooze/dismiss is sent to the server as an ack.
 */
public final class AlarmService {

    /** Hooks the UI/tray provides back to us. */
    public interface Host {
        void openPage(String page, String query);

        void notifyTray(String title, String body);
    }

    /**
     * Source of config, the base URL, downloads and the `cal_due` / `cal_ack` endpoints.
     */
    private final Cloud cloud;
    private final Host host;
    /**
     * Ringing entries by key(); a key is put in before its dialog is built and removed only by
     * close(), so a poll that sees a key already here does not ring it again.
     */
    private final Map<String, Ring> showing = new HashMap<>();
    /** Event occurrences whose action-chain already ran — one popup runs it once. */
    private final Set<String> ranSteps = new HashSet<>();
    /**
     * Null until start(), and set back to null by stop(), so start() can be called again after a
     * stop.
     */
    private Timer timer;

    public AlarmService(Cloud cloud, Host host) {
        this.cloud = cloud;
        this.host = host;
    }

    public void start() {
        // Calling start() twice keeps the running timer instead of adding a second one.
        if (timer != null) {
            return;
        }
        // The first poll fires after the 5 s initial delay, then every 30 s.
        timer = new Timer(30000, e -> poll()); // poll every 30s
        timer.setInitialDelay(5000);
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.stop();
        }
        timer = null;
    }

    /**
     * Builds the identity of one ringing: event, occurrence, reminder offset and snooze id joined
     * by '|'. For example, event 7 at offset 15 with snooze 0 gives "7|<occurrence>|15|0", so each
     * offset and each snooze of one occurrence rings separately.
     */
    private static String key(JsonObject due) {
        return Ui.n(due, "event_id") + "|" + Ui.s(due, "occurrence") + "|" + Ui.n(due, "offset") + "|"
                + Ui.n(due, "snooze_id");
    }

    public void poll() {
        // With alarms turned off in config, nothing is fetched and already-showing popups stay as
        // they are.
        if (!cloud.config().alarms) {
            return;
        }
        Ui.async(cloud.cb("cal_due"), d -> {
            // Every key in this response, used below to find popups whose entry the server
            // dropped.
            Set<String> live = new HashSet<>();
            for (JsonElement e : Ui.a(d, "due")) {
                JsonObject it = Ui.o(e);
                String k = key(it);
                live.add(k);
                if (!showing.containsKey(k)) {
                    ring(it, k);
                }
            }
            // Close anything the server no longer reports as due.
            for (String k : new HashSet<>(showing.keySet())) {
                if (!live.contains(k)) {
                    close(k);
                }
            }
        }, err -> {
        });
    }

    /** Live ringing state, tracked per occurrence-key so toasts can close on ack. */
    private final class Ring {
        /**
         * Null until ring() finishes building the popup; close() checks both fields for null.
         */
        JDialog dialog;
        Tone tone;
    }

    /**
     * Builds and shows the popup for one due entry. The "kind" field picks the layout and the
     * default sound: anything other than "alarm" is treated as a reminder.
     */
    private void ring(JsonObject it, String k) {
        Ring r = new Ring();
        // Registered first, so a later poll of the same key is skipped even while this method is
        // still building the popup.
        showing.put(k, r);
        boolean alarm = "alarm".equals(Ui.s(it, "kind"));
        String title = Ui.s(it, "title", "Reminder");
        JDialog d = new JDialog((Frame) null, (alarm ? "Alarm - " : "Reminder - ") + title);
        d.setAlwaysOnTop(true);
        d.setUndecorated(true);

        if (alarm) {
            // Full-screen takeover for alarms.
            JPanel p = new JPanel(new BorderLayout()) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setPaint(new GradientPaint(0, 0, new Color(0x7C2D12), 0, getHeight(), new Color(0x05060F)));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            JLabel clock = new JLabel(now(), SwingConstants.CENTER);
            clock.setFont(Ui.font(Font.PLAIN, 110f));
            clock.setForeground(Color.WHITE);
            JLabel t = new JLabel("<html><div style='text-align:center'><b style='font-size:22px'>"
                    + Ui.esc(title) + "</b><br><span style='color:#ddd'>" + Ui.esc(Ui.s(it, "notes")) + "</span></div></html>",
                    SwingConstants.CENTER);
            t.setForeground(Color.WHITE);
            JPanel mid = new JPanel(new BorderLayout());
            mid.setOpaque(false);
            mid.add(clock, BorderLayout.CENTER);
            mid.add(t, BorderLayout.SOUTH);
            p.add(mid, BorderLayout.CENTER);

            JPanel btns = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 30));
            btns.setOpaque(false);
            // Both buttons ack through the same key, and ack closes the dialog and stops the tone
            // before contacting the server.
            JButton sn = big("Snooze 9 min", new Color(0xF59E0B), Color.BLACK);
            JButton st = big("Stop", Color.WHITE, Color.BLACK);
            sn.addActionListener(e -> ack(it, k, "snooze", 9));
            st.addActionListener(e -> ack(it, k, "dismiss", 0));
            btns.add(sn);
            btns.add(st);
            p.add(btns, BorderLayout.SOUTH);

            // Refreshes the big clock once a second. dispose() in close() fires windowClosed,
            // which stops this timer.
            Timer tick = new Timer(1000, e -> clock.setText(now()));
            tick.start();
            d.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    tick.stop();
                }
            });
            // Maximum window bounds exclude areas such as a taskbar, so the takeover fills the
            // usable screen.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            d.setContentPane(p);
            d.setBounds(screen);
            // Looping tone; it plays until close() stops it.
            r.tone = new Tone(Ui.s(it, "sound", "classic"), true);
        } else {
            // Corner toast for reminders.
            JPanel p = new Ui.Card(new Color(0x141433));
            p.setLayout(new BorderLayout(0, 8));
            p.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(0x7C83FF), 1),
                    BorderFactory.createEmptyBorder(14, 16, 14, 16)));
            // Offset is in minutes before the event. Integer division truncates: 90 gives "1 h
            // before - ", 2880 gives "2 day(s) before - ", 0 gives no lead.
            long off = Ui.n(it, "offset");
            String lead = off == 0 ? "" : off >= 1440 ? (off / 1440) + " day(s) before - "
                    : off >= 60 ? (off / 60) + " h before - " : off + " min before - ";
            JLabel t = new JLabel("<html><b style='font-size:14px'>" + Ui.esc(title) + "</b><br>"
                    + "<span style='color:#aab'>" + Ui.esc(lead + when(Ui.s(it, "occurrence"))
                    + (Ui.s(it, "location").isEmpty() ? "" : " - " + Ui.s(it, "location"))) + "</span>"
                    + (Ui.s(it, "notes").isEmpty() ? "" : "<br>" + Ui.esc(Ui.s(it, "notes"))) + "</html>");
            t.setForeground(Color.WHITE);
            p.add(t, BorderLayout.CENTER);

            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            row.setOpaque(false);
            row.add(Ui.button("Snooze 5", () -> ack(it, k, "snooze", 5)));
            row.add(Ui.button("15 min", () -> ack(it, k, "snooze", 15)));
            row.add(Ui.primary("Dismiss", () -> ack(it, k, "dismiss", 0)));
            row.add(Ui.button("Open", () -> {
                // Passes the first 10 characters of the occurrence (its date part) as the calendar
                // query, then dismisses like the Dismiss button.
                host.openPage("calendar", Ui.s(it, "occurrence").substring(0, Math.min(10, Ui.s(it, "occurrence").length())));
                ack(it, k, "dismiss", 0);
            }));
            p.add(row, BorderLayout.SOUTH);

            d.setContentPane(p);
            d.setSize(new Dimension(Ui.px(380), Ui.px(170)));
            // Stack toasts in the bottom-right, above any already-showing ones.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Counts other open dialogs narrower than 500 px, meaning the other toasts, so
            // full-screen alarms do not push toasts upward.
            int stack = 0;
            for (Ring o : showing.values()) {
                if (o != r && o.dialog != null && o.dialog.getWidth() < 500) {
                    stack++;
                }
            }
            // Each toast sits 400 px from the right edge and 190 px above the bottom, lifted 180
            // px per toast already shown. With two toasts open, y = bottom − 190 − 360.
            d.setLocation(screen.x + screen.width - 400, screen.y + screen.height - 190 - stack * 180);
            // Non-looping tone; it plays its pattern once.
            r.tone = new Tone(Ui.s(it, "sound", "chime"), false);
        }

        r.dialog = d;
        d.setVisible(true);
        d.toFront();
        r.tone.start();
        host.notifyTray(title, alarm ? "Alarm" : when(Ui.s(it, "occurrence")));
        // Set.add returns true only for a key it has not seen. Because the key includes snooze_id,
        // a snoozed re-ring has a new key and runs the chain again.
        if (ranSteps.add(k)) {
            new Thread(() -> runSteps(it), "cal-steps").start();
        }
    }

    private static JButton big(String t, Color bg, Color fg) {
        JButton b = new JButton(t);
        b.setFont(Ui.font(Font.BOLD, 20f));
        b.setBackground(bg);
        b.setForeground(fg);
        b.setFocusPainted(false);
        b.setPreferredSize(new Dimension(Ui.px(220), Ui.px(64)));
        return b;
    }

    /**
     * Closes locally before posting, so the popup disappears even if the request is slow. The body
     * repeats the key's four fields plus the action and minutes; the second callback only reports
     * snoozes.
     */
    private void ack(JsonObject it, String k, String what, int minutes) {
        close(k);
        JsonObject b = new JsonObject();
        b.addProperty("event_id", Ui.n(it, "event_id"));
        b.addProperty("occurrence", Ui.s(it, "occurrence"));
        b.addProperty("offset", Ui.n(it, "offset"));
        b.addProperty("what", what);
        b.addProperty("minutes", minutes);
        b.addProperty("snooze_id", Ui.n(it, "snooze_id"));
        Ui.async(cloud.cbPost("cal_ack", b), o -> {
            if ("snooze".equals(what)) {
                Ui.toast("Snoozed " + minutes + " minutes");
            }
        });
    }

    /**
     * Safe to call for keys that are not showing, for example when poll and ack both close the
     * same entry.
     */
    private void close(String k) {
        Ring r = showing.remove(k);
        if (r == null) {
            return;
        }
        if (r.tone != null) {
            r.tone.stop();
        }
        if (r.dialog != null) {
            r.dialog.dispose();
        }
    }

    private static String now() {
        // Locale.US keeps the AM/PM marker in English regardless of system locale.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
    }

    /**
     * Accepts a space or a 'T' between date and time and keeps the first 16 characters (date, hour
     * and minute), dropping seconds and any zone. If the string is too short or does not parse, it
     * is returned unchanged.
     */
    static String when(String occ) {
        try {
            return java.time.LocalDateTime.parse(occ.replace(' ', 'T').substring(0, 16))
                    .format(java.time.format.DateTimeFormatter.ofPattern("EEE MMM d, h:mm a", Locale.US));
        } catch (Exception e) {
            return occ;
        }
    }

    // ---- Follow-up steps (run when the popup opens) ---------------------------

    /** Execute a due event's follow-up chain, e.g. wait 60s -> open a video -> notify again. */
    private void runSteps(JsonObject it) {
        // Steps run in order on the cal-steps thread, so a "wait" delays every later step. Unknown
        // types are skipped.
        for (JsonElement e : Ui.a(it, "actions")) {
            JsonObject a = Ui.o(e);
            String type = Ui.s(a, "type");
            try {
                switch (type) {
                    // Sleeps at least 1 second, even when "seconds" is 0 or negative.
                    case "wait" -> Thread.sleep(Math.max(1, Ui.n(a, "seconds")) * 1000L);
                    case "notify" -> {
                        String t = Ui.s(a, "text", Ui.s(it, "title"));
                        host.notifyTray(Ui.s(it, "title"), t);
                        Ui.toast(t, true);
                    }
                    case "speak" -> speak(Ui.s(a, "text", Ui.s(it, "title")));
                    case "play", "file" -> openMedia(a);
                    case "open" -> {
                        String app = Ui.s(a, "app");
                        // Page navigation is posted to the Swing event thread because this loop
                        // runs off it.
                        javax.swing.SwingUtilities.invokeLater(() -> host.openPage(app, Ui.s(a, "query")));
                    }
                    default -> {
                    }
                }
            } catch (Exception ex) {
                System.err.println("[alarms] step " + type + " failed: " + ex);
            }
        }
    }

    private void openMedia(JsonObject a) throws Exception {
        // "src" wins over "url"; with neither, the step does nothing.
        String src = Ui.s(a, "src", Ui.s(a, "url"));
        if (src.isEmpty()) {
            return;
        }
        // Outside http(s) links go to the default browser, while links under the cloud base and
        // relative paths are fetched through the cloud client.
        if (src.startsWith("http") && !src.startsWith(cloud.base())) {
            Desktop.getDesktop().browse(new java.net.URI(src));
            return;
        }
        // Download from the cloud and open locally.
        byte[] data = cloud.download(cloud.url(src));
        String name = Ui.s(a, "name", "cloudos-media");
        // The extension comes from the last dot of "name" ("clip.mp4" gives ".mp4"); otherwise it
        // is sniffed from the bytes so the OS picks a suitable viewer.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : guessExt(data);
        java.io.File f = java.io.File.createTempFile("cloudos-", ext);
        // The temp file stays until the JVM exits, so the external player can still read it after
        // this method returns.
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), data);
        Desktop.getDesktop().open(f);
    }

    /** Best-effort type sniff for streamed media without a filename. */
    private static String guessExt(byte[] b) {
        // Each check looks for a known leading signature, guarded by a minimum length so short
        // downloads never index past the array. Checks are tried in order, and unmatched data
        // falls back to ".bin".
        if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return ".mp4";
        }
        if (b.length > 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            return ".mp3";
        }
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0) {
            return ".mp3";
        }
        if (b.length > 4 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
            return ".wav";
        }
        if (b.length > 4 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g') {
            return ".ogg";
        }
        if (b.length > 4 && b[0] == 0x1A && b[1] == 'E') {
            return ".webm";
        }
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
            return ".pdf";
        }
        return ".bin";
    }

    /** Read text aloud using the OS speech engine. */
    public static void speak(String text) {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Single quotes are doubled to fit inside PowerShell's single-quoted string, and line
        // breaks become spaces. The escaped form is used only on Windows; say and spd-say get the
        // raw text as one argument.
        String safe = text.replace("'", "''").replaceAll("[\\r\\n]+", " ");
        try {
            Process p;
            if (os.contains("win")) {
                p = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                        "Add-Type -AssemblyName System.Speech; "
                                + "(New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('" + safe + "')")
                        .start();
            } else if (os.contains("mac")) {
                p = new ProcessBuilder("say", text).start();
            } else {
                p = new ProcessBuilder("spd-say", "--wait", text).start(); // speech-dispatcher
            }
            // Waits at most 60 s for the speech process, so a hung engine cannot block the steps
            // chain forever.
            p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("[alarms] speech unavailable: " + e.getMessage());
        }
    }

    // ---- Sound: synthesised tones, selectable per entry -----------------------

    /**
     * Synthesised sounds (no bundled audio files). Alarms play `kind` in a loop
     * until stopped; reminders play it once. Patterns are arrays of
     * {freqHz, seconds, shape}: freq 0 = silence; shape 0 sine, 1 square, 2 triangle.
     */
    static final class Tone {
        private final String kind;
        private final boolean loop;
        /**
         * Volatile because stop() is called from the UI side while run() checks the flag on the
         * cal-tone thread.
         */
        private volatile boolean on = true;

        Tone(String kind, boolean loop) {
            // A null or empty kind falls back to "classic" for alarms and "chime" for reminders.
            this.kind = kind == null || kind.isEmpty() ? (loop ? "classic" : "chime") : kind;
            this.loop = loop;
        }

        void start() {
            // Each start() spawns a new playback thread; start() is called once per Ring.
            new Thread(this::run, "cal-tone").start();
        }

        void stop() {
            on = false;
        }

        private void run() {
            // "none" ends without opening an audio line, so nothing plays and the beep fallback is
            // not used either.
            if ("none".equals(kind)) {
                return; // silent
            }
            // 44.1 kHz, 16-bit, mono, signed, little-endian; note() writes its samples in this
            // exact layout.
            AudioFormat fmt = new AudioFormat(44100, 16, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(fmt)) {
                line.open(fmt);
                line.start();
                do {
                    for (double[] n : pattern()) {
                        // The flag is checked between notes, so stop() takes effect after the
                        // current note finishes writing.
                        if (!on) {
                            break;
                        }
                        note(line, n[0], n[1], n[2]);
                    }
                    if (loop) {
                        // Loops add 0.6 s of silence between repetitions of the pattern.
                        pause(line, 0.6);
                    }
                } while (on && loop);
                // Lets buffered audio finish before try-with-resources closes the line.
                line.drain();
            } catch (Exception e) {
                // Any failure, including having no audio device, produces a single system beep
                // instead.
                Toolkit.getDefaultToolkit().beep(); // graceful fallback
            }
        }

        // {freqHz, seconds, shape}: 0 sine, 1 square, 2 triangle
        private double[][] pattern() {
            return switch (kind) {
                case "digital" -> new double[][]{{1320, 0.08, 1}, {0, 0.07, 0}, {1320, 0.08, 1}, {0, 0.07, 0}, {1320, 0.08, 1}};
                case "gentle" -> new double[][]{{523, 0.35, 2}, {659, 0.35, 2}, {784, 0.35, 2}, {1046, 0.7, 2}};
                case "chime" -> new double[][]{{784, 0.18, 0}, {1046, 0.8, 0}};
                case "bells" -> new double[][]{{1318, 0.45, 0}, {1046, 0.45, 0}, {880, 0.45, 0}, {1046, 0.9, 0}};
                // "classic" and any unrecognised name use this pattern: four square-wave 880 Hz
                // beeps separated by short rests.
                default -> new double[][]{{880, 0.12, 1}, {0, 0.13, 0}, {880, 0.12, 1}, {0, 0.13, 0}, {880, 0.12, 1}, {0, 0.13, 0}, {880, 0.12, 1}};
            };
        }

        private void note(SourceDataLine line, double f, double secs, double wave) {
            // Sample count for the duration; 0.12 s gives 5292 samples and a 10584-byte buffer.
            int n = (int) (44100 * secs);
            byte[] buf = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                double t = i / 44100.0;
                // Ramps up linearly over the first 400 samples (about 9 ms) to avoid a click, then
                // decays exponentially so a note ends at about e^-3 ≈ 5% of its peak. The 0.05
                // floor keeps very short notes from dividing by zero or decaying too fast.
                double env = Math.min(1.0, i / 400.0) * Math.exp(-3.0 * t / Math.max(secs, 0.05)); // decay + click-free attack
                double v = 0;
                if (f > 0) {
                    double ph = 2 * Math.PI * f * t;
                    // Square is the sign of the sine halved to tame its loudness; triangle comes
                    // from asin(sin) scaled to ±1; any other shape value plays a sine.
                    v = wave == 1 ? Math.signum(Math.sin(ph)) * 0.5
                            : wave == 2 ? (2 / Math.PI) * Math.asin(Math.sin(ph))
                            : Math.sin(ph);
                }
                // The 0.35 factor leaves headroom, so the largest sample stays well inside the
                // short range.
                short s = (short) (v * env * 0.35 * 32767);
                // Low byte first, matching the little-endian format.
                buf[i * 2] = (byte) s;
                buf[i * 2 + 1] = (byte) (s >> 8);
            }
            line.write(buf, 0, buf.length);
        }

        private void pause(SourceDataLine line, double secs) {
            // Silence is a note at 0 Hz, so the buffer is all zeros for the requested time.
            note(line, 0, secs, 0);
        }
    }
}
