package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * App-wide call service. Calls run in the launcher's embedded web engine,
 * pointed at the chat page, so audio and video are handled by the page
 * itself rather than by the launcher's own Java code.
 *
 * <h3>Incoming calls</h3> A light poll watches for ringing calls; a
 * bottom-right banner offers Accept/Decline. Accept opens the answer path
 * in the call window.
 */
public final class CallService {
  /**
   * Created once by get(); later calls to get() return this instance and ignore their Cloud
   * argument.
   */
  private static CallService instance;

  private final Cloud cloud;
  private final Timer poll;
  /**
   * Counts attach() calls that have no matching detach(); polling runs only while it is above
   * zero.
   */
  private int users;
  private String ringing; // session id currently ringing (dedupe)
  private JWindow banner;
  /** The single call window - reused and re-pointed at the next call while
      it is still displayable. */
  private JFrame callWindow;
  private WebView callView;
  /** The current call window's "a call was seen" flag, cleared when the window is re-pointed. */
  private boolean[] activeSeen;
  /** Bumped each time the call window is re-pointed at another call. */
  private int callSeq;

  private CallService(Cloud c) {
    this.cloud = c;
    // A Swing timer, so check() runs on the event thread every 3000 ms.
    this.poll = new Timer(3000, e -> check());
  }

  public static synchronized CallService get(Cloud c) {
    if (instance == null) instance = new CallService(c);
    return instance;
  }

  /** A chat window wants incoming-call notifications. */
  public void attach() {
    users++;
    if (!poll.isRunning()) poll.start();
  }

  public void detach() {
    // Clamped so an extra detach() cannot push the count negative and leave polling stopped after
    // the next attach().
    users = Math.max(0, users - 1);
    if (users == 0) poll.stop();
  }

  /** Place an outgoing call to {@code userId} (video or audio). */
  public void call(long userId, String name, boolean video) {
    open("/im?cloudos_call=start&user=" + userId
        + "&type=" + (video ? "video" : "audio")
        + "&name=" + java.net.URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8),
        "Call with " + (name == null ? "" : name));
  }

  /**
   * Open (or re-point) the call window at a call path. While the existing
   * window is still displayable, it and its renderer are reused; otherwise
   * a new window with a call-control bar is built.
   */
  private void open(String path, String title) {
    // This only warns; the window below still opens.
    if (!CefWeb.installed() && !CefWeb.running()) {
      // The web engine isn't ready yet; let the user know.
      Ui.toast("Calls use the launcher's web engine - it's being set up, try again in a moment");
    }

    if (callWindow != null && callWindow.isDisplayable()) {
      // Re-point the existing window/renderer.
      if (activeSeen != null) activeSeen[0] = false;
      callSeq++;
      callWindow.setTitle(title);
      callView.open(path);
      callWindow.setVisible(true); // un-minimize + bring to front
      callWindow.toFront();
      return;
    }

    callWindow = new JFrame(title);
    callWindow.setIconImages(NativeApp.CHAT.icons());
    callWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // Captured so a delayed auto-close can tell whether callWindow still refers to this window or
    // has been replaced by a newer call.
    final JFrame win = callWindow;

    callView = new WebView(cloud, path, true, "Cloud Call");
    callWindow.getContentPane().setBackground(new Color(0x0B0D14));
    callWindow.setLayout(new BorderLayout());
    callWindow.add(callView, BorderLayout.CENTER);

    // --- Call-control bar: Mute, Camera, End (each calls the page's own
    // in-call toggles) ---
    final Kit.Text state = Kit.text("📞 Connecting…", Font.BOLD, 14, Color.WHITE);
    // One-element arrays so the listeners can flip the flags. The labels toggle whether or not the
    // page defines the function.
    final boolean[] muted = {false}, camOff = {false};
    JButton mute = Kit.button("🎤 Mute", Kit.Style.GHOST, null);
    mute.addActionListener(e -> {
      if (callView != null) callView.js("window.toggleMute&&window.toggleMute()");
      muted[0] = !muted[0];
      mute.setText(muted[0] ? "🔇 Unmute" : "🎤 Mute");
    });
    JButton cam = Kit.button("📹 Camera", Kit.Style.GHOST, null);
    cam.addActionListener(e -> {
      if (callView != null) callView.js("window.toggleVideo&&window.toggleVideo()");
      camOff[0] = !camOff[0];
      cam.setText(camOff[0] ? "📷 Camera on" : "📹 Camera");
    });
    JButton end = Kit.button("📞 End call", Kit.Style.DANGER, () -> {
      // Let the page end the call, then tear down the window a moment later.
      if (callView != null)
        callView.js("try{window.endCall&&window.endCall()}catch(e){}");
      // The 700 ms delay gives the page time to run endCall() before hangUp() disposes the
      // renderer.
      javax.swing.Timer t = new javax.swing.Timer(700, x -> hangUp());
      t.setRepeats(false);
      t.start();
    });
    javax.swing.JPanel bar = new javax.swing.JPanel(new BorderLayout(Kit.px(10), 0));
    bar.setBackground(new Color(0x0D0D1F));
    bar.setBorder(new EmptyBorder(Kit.px(8), Kit.px(14), Kit.px(8), Kit.px(14)));
    bar.add(state, BorderLayout.CENTER);
    bar.add(Kit.row(8, mute, cam, end), BorderLayout.EAST);
    callWindow.add(bar, BorderLayout.SOUTH);

    // The call page reports its live state as a "CloudOS call: …" title.
    // Mirror it into the status line and the window title.
    final boolean[] seenActive = {false};
    activeSeen = seenActive;
    callView.onTitle(t -> SwingUtilities.invokeLater(() -> {
      if (t == null || !t.startsWith("CloudOS call:")) return;
      // For example, "CloudOS call: active · Kim · 01:05" gives st "active", who "Kim" and time
      // "01:05". Any state other than "ended" or "active" is shown as "Calling".
      String[] p = t.substring("CloudOS call:".length()).trim().split(" · ");
      String st = p.length > 0 ? p[0] : "";
      String who = p.length > 1 ? p[1] : "";
      String time = p.length > 2 ? p[2] : "";
      if ("ended".equals(st)) {
        state.setText("Call ended");
        // Only auto-close once a call was actually seen - ignore an end
        // reported on a plain page load. Brief pause so the state is
        // readable before the window closes itself.
        if (seenActive[0]) {
          // Re-checked after 1500 ms so an ended call in an older window cannot close a newer one.
          final int seq = callSeq;
          javax.swing.Timer x = new javax.swing.Timer(1500,
              e -> { if (callWindow == win && callSeq == seq) hangUp(); });
          x.setRepeats(false);
          x.start();
        }
        return;
      }
      seenActive[0] = true;
      state.setText(("active".equals(st) ? "🟢 In call with " : "📞 Calling ") + who
          + ("active".equals(st) ? " · " + time : "…"));
      // Reflect the call in the system window title.
      win.setTitle(("active".equals(st) ? "In call · " : "Calling · ") + who
          + ("active".equals(st) ? " · " + time : ""));
    }));

    callWindow.setSize(Kit.px(900), Kit.px(680));
    callWindow.setLocationRelativeTo(null);
    // Close button hangs up and closes the window.
    callWindow.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override public void windowClosing(java.awt.event.WindowEvent e) {
        if (callView != null)
          callView.js("try{window.endCall&&window.endCall()}catch(e){}");
        // Same pattern as End call, with a 500 ms grace period.
        javax.swing.Timer t = new javax.swing.Timer(500, x -> hangUp());
        t.setRepeats(false);
        t.start();
      }
    });
    callWindow.setVisible(true);
    callView.start();
  }

  /**
   * End the call and close its window. Disposes the renderer so
   * audio/video stop.
   */
  private void hangUp() {
    // Both the End button and the close button schedule hangUp(), so it can run twice. The second
    // run returns here.
    if (callWindow == null) return;
    JFrame w = callWindow;
    WebView v = callView;
    // Both fields are cleared before disposing, so nothing that runs during disposal sees a
    // half-torn-down window.
    callWindow = null;
    callView = null;
    w.setVisible(false);
    v.dispose();
    w.dispose();
  }

  /** Light poll for incoming ringing calls. */
  private void check() {
    // Only one banner at a time, and no banner while a call window is showing.
    if (ringing != null) return;
    if (callWindow != null && callWindow.isVisible()) return;
    Ui.async(cloud.siteRaw("video_check_incoming", null), d -> {
      if (!Ui.b(d, "has_call")) return;
      JsonObject c = Ui.o(d.get("call"));
      String sid = Ui.s(c, "session_id");
      // Empty ids and the id already ringing are ignored.
      if (sid.isEmpty() || sid.equals(ringing)) return;
      ring(sid, Ui.s(c, "caller_name", "Someone"), "video".equals(Ui.s(c, "call_type")));
    }, e -> { /* quiet: connectivity blips shouldn't spam the UI */ });
  }

  private void ring(String sid, String who, boolean video) {
    // Set before anything else so later poll ticks return early while this banner is up.
    ringing = sid;
    java.awt.Toolkit.getDefaultToolkit().beep();

    JWindow w = new JWindow();
    final JWindow banner0 = w;
    Kit.Box card = new Kit.Box(new Color(0x141433), 16).border(new Color(124, 131, 255, 128));
    card.setLayout(new BorderLayout(0, Kit.px(10)));
    card.setBorder(new EmptyBorder(Kit.px(14), Kit.px(16), Kit.px(14), Kit.px(16)));

    JPanel txt = Kit.col();
    txt.add(Kit.full(Kit.text(video ? "🎥 Incoming video call" : "📞 Incoming call",
        Font.BOLD, 15, Color.WHITE)));
    txt.add(Kit.full(Kit.text(who + " is calling...", Font.PLAIN, 13.5f, Kit.TEXT2)));
    card.add(txt, BorderLayout.CENTER);

    card.add(Kit.row(8,
        Kit.button("Accept", Kit.Style.GOOD, () -> {
          close(banner0);
          // Cleared right away. check() still stays quiet while the call window is visible.
          ringing = null;
          open("/im?cloudos_call=answer&session="
              + java.net.URLEncoder.encode(sid, StandardCharsets.UTF_8),
              "Call with " + who);
        }),
        Kit.button("Decline", Kit.Style.DANGER, () -> {
          close(banner0);
          Ui.async(cloud.sitePost("video_respond_call", Map.of(
              "session_id", sid, "response", "decline")), x -> {}, e -> {});
          // keep re-ringing guard a moment so we don't instantly re-show
          Timer t1 = new Timer(8000, e -> ringing = null);
          t1.setRepeats(false);
          t1.start();
        })), BorderLayout.SOUTH);

    w.setContentPane(card);
    w.setBackground(new Color(0, 0, 0, 0));
    w.pack();
    // The banner is at least 340 px wide, even when its text is short.
    w.setSize(Math.max(w.getWidth(), Kit.px(340)), w.getHeight());
    // Maximum window bounds exclude the taskbar, so the banner sits 16 px in from the usable
    // bottom-right corner.
    java.awt.Rectangle usable = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getMaximumWindowBounds();
    w.setLocation(usable.x + usable.width - w.getWidth() - Kit.px(16),
        usable.y + usable.height - w.getHeight() - Kit.px(16));
    w.setAlwaysOnTop(true);
    w.setVisible(true);
    banner = w;

    // Stop ringing after 45s.
    Timer t = new Timer(45_000, e -> {
      // Only acts if this banner is still current. After Accept or Decline, banner is no longer w,
      // so this does nothing.
      if (banner == w) { close(banner0); ringing = null; }
    });
    t.setRepeats(false);
    t.start();
    // Gentle audible reminder every ~1.6s while ringing.
    javax.swing.Timer beep = new javax.swing.Timer(1600, null);
    // This timer stops itself once the banner is replaced or hidden.
    beep.addActionListener(e -> {
      if (banner == w && w.isVisible()) java.awt.Toolkit.getDefaultToolkit().beep();
      else ((javax.swing.Timer) e.getSource()).stop();
    });
    beep.start();
  }

  private void close(JWindow w) {
    // The field is cleared only if it still refers to this window, so an older window never clears
    // a newer one.
    if (banner == w) banner = null;
    // Disposal is deferred because close() is called from inside the banner's own button actions.
    SwingUtilities.invokeLater(w::dispose);
  }
}
