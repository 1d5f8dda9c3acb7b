/*
 * Lists the user's realms on the left and shows a tabbed detail pane for the selected one on the
 * right. Each load fetches the realm list together with the catalog, which is fetched once and
 * then kept. It picks the realm to show, rebuilds the list and calls render, which rebuilds the
 * header, the tab strip and the active tab's body from cur. Tabs read their values from cur and
 * send changes in POST bodies that carry the realm id. After a successful write they call load
 * again, so the list and the detail show the server's new state. The settings tabs share one
 * key-to-input map, which collect turns into a JSON object.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/** Realm Manager inside the client: your worlds, settings, members and time. */
public final class RealmsPage implements LauncherFrame.Page {

  private final LauncherFrame frame;
  private final JPanel root = Pages.page();
  private final JPanel list = Ui.column();
  private final JPanel detail = new JPanel(new BorderLayout(0, 10));
  /**
   * Holds the last realm array received. It stays empty until the first load completes.
   */
  private JsonArray realms = new JsonArray();
  /**
   * cur is the realm whose details are shown and whose id every write uses. cat holds the tiers,
   * biomes and weather read by the tabs, and is kept after the first load so it is not requested
   * again.
   */
  private JsonObject cur, cat;
  /**
   * Key of the active tab. It survives reloads, so saving on the World tab brings the World tab
   * back. Any unknown key renders as Overview.
   */
  private String tab = "overview";
  /**
   * Time of the last handled load, in milliseconds. It is 0 before any load, so the first shown()
   * always reloads.
   */
  private long loadedAt;

  public RealmsPage(LauncherFrame frame) {
    this.frame = frame;
    JPanel header = new JPanel(new Ui.HeaderLayout());
    header.setOpaque(false);
    header.add(Ui.title("Realm Manager"), "West");
    header.add(
        Ui.row(
            Ui.button("Refresh", () -> load(cur == null ? 0 : Ui.n(cur, "id"))),
            Ui.primary("+ New realm", () -> frame.openWeb("?page=realms"))),
        "East");
    header.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
    root.add(header, BorderLayout.NORTH);

    detail.setOpaque(false);
    // The list scrolls vertically on the left, and the detail pane fills the right side past the
    // divider.
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, Ui.vscroll(list), detail);
    split.setDividerLocation(Ui.px(310));
    split.setBorder(null);
    root.add(split, BorderLayout.CENTER);
  }

  @Override
  public JComponent view() {
    return root;
  }

  @Override
  public void shown() {
    // Reloads only when more than 60 seconds have passed since the last load. For example,
    // returning after 45 s keeps what is shown, while after 61 s it refetches and keeps the same
    // selection.
    if (System.currentTimeMillis() - loadedAt > 60_000) load(cur == null ? 0 : Ui.n(cur, "id"));
  }

  @Override
  public void preload() {
    // Passing 0 means the first realm is shown unless a realm with that id exists.
    load(0);
  }

  @SuppressWarnings("unchecked")
  private void load(long select) {
    // The list shows a loading message at once. The detail pane keeps its old content until the
    // response is handled.
    Ui.loadingInto(list, "Loading your realms...");
    Ui.async(
        frame.cloud.cb("my_realms").thenCombine(
            cat != null ? CompletableFuture.completedFuture(cat) : frame.cloud.cb("catalog"),
            (a, b) -> new JsonObject[] {a, b}),
        r -> {
          // The timestamp is set only inside the result handler, so the 60-second window in
          // shown() starts from the last handled load.
          loadedAt = System.currentTimeMillis();
          cat = r[1];
          realms = Ui.a(r[0], "realms");
          list.removeAll();
          // With no realms, the detail pane shows a card with web links and the method returns
          // early. cur is not cleared here and the list stays empty.
          if (realms.size() == 0) {
            detail.removeAll();
            JPanel c = new Ui.Card();
            c.setLayout(new BorderLayout(0, 10));
            c.add(Ui.h2("You don't have a realm yet"), BorderLayout.NORTH);
            c.add(
                Ui.dim("Buy one for the lifetime of the cloud, or rent one by the day."), BorderLayout.CENTER);
            c.add(
                Ui.row(
                    Ui.primary(
                        "See realm packages", () -> frame.openWeb("?page=realms")),
                    Ui.button(
                        "Browse realms", () -> frame.openWeb("?page=realm-browser"))),
                BorderLayout.SOUTH);
            detail.add(c, BorderLayout.NORTH);
            detail.revalidate();
            detail.repaint();
            return;
          }
          // The realm whose id equals select becomes cur, and otherwise the first one does. For
          // example, a preload with select 0 shows realms[0].
          cur = null;
          for (JsonElement e : realms)
            if (Ui.n(Ui.o(e), "id") == select) cur = Ui.o(e);
          if (cur == null) cur = Ui.o(realms.get(0));
          for (JsonElement e : realms) {
            JsonObject rl = Ui.o(e);
            String st = Ui.s(rl, "status");
            // Rows are compared by id, not by reference, because cur may be an object from an
            // earlier response. The selected row gets the PANEL2 colour.
            JPanel row = new Ui.Card(Ui.n(rl, "id") == Ui.n(cur, "id") ? Ui.PANEL2 : Ui.PANEL);
            row.setLayout(new BorderLayout(6, 0));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Short.MAX_VALUE));
            JPanel lines = Ui.column();
            Rich.Text nameT = Rich.bold(Ui.s(rl, "name")).max(40);
            Rich.Text infoT = Rich.dim(Ui.s(Ui.o(rl.get("tier_info")), "name") + " · " + Ui.s(rl, "role") + " · "
                        + timeLeft(rl));
            for (Rich.Text t : new Rich.Text[] {nameT, infoT}) { t.passive(); t.setAlignmentX(0); lines.add(t); }
            row.add(lines, BorderLayout.CENTER);
            row.add(
                Ui.badge(
                    st, "active".equals(st) ? Ui.GOOD : "frozen".equals(st) ? Ui.WARN : Ui.BAD),
                BorderLayout.EAST);
            // A click sets cur at once and then reloads with that id, so the detail pane is built
            // from fresh data.
            Ui.clickable(row, () -> { cur = rl; load(Ui.n(rl, "id")); });
            row.setAlignmentX(0);
            list.add(row);
            list.add(Ui.gap(6));
          }
          list.revalidate();
          list.repaint();
          // render runs only after cur has been chosen from the new array.
          render();
        });
  }

  /**
   * Lifetime realms return "Lifetime". Otherwise seconds_left is split into whole days and
   * leftover whole hours, and minutes are dropped. For example, 200000 s gives 2 days with 27200 s
   * left, which is 7 h, so "2d 7h left". 7000 s gives "1h left", 3000 s gives "0h left", and 0 or
   * less gives "expired".
   */
  private static String timeLeft(JsonObject r) {
    if ("lifetime".equals(Ui.s(r, "ownership"))) return "Lifetime";
    long s = Ui.n(r, "seconds_left");
    if (s <= 0) return "expired";
    long d = s / 86400, h = (s % 86400) / 3600;
    return d > 0 ? d + "d " + h + "h left" : h + "h left";
  }

  /**
   * Admin-level check, true for owner or admin role or for staff. It enables the save buttons and
   * the member editing controls.
   */
  private boolean ownerOrAdmin() {
    String r = Ui.s(cur, "role");
    return "owner".equals(r) || "admin".equals(r) || frame.cloud.isStaff();
  }

  /**
   * Owner-only check, with staff also allowed. It gates the lifetime conversion and the tier
   * selector.
   */
  private boolean owner() {
    return "owner".equals(Ui.s(cur, "role")) || frame.cloud.isStaff();
  }

  /**
   * Rebuilds the whole detail pane on every call, including on tab switches, so unsaved input on
   * the previous tab is discarded.
   */
  private void render() {
    detail.removeAll();

    JPanel head = new Ui.Card(new Color(0x16163e));
    head.setLayout(new BorderLayout());
    head.add(
        Ui.text(
            "<html><span style='font-size:18px'><b>"
                + Ui.esc(Ui.s(cur, "name"))
                + "</b></span><br><span style='color:#9aa0d0'>World #"
                + Ui.n(cur, "world_id")
                + " - owned by "
                + Ui.esc(Ui.s(cur, "owner"))
                + " - "
                + Ui.esc(Ui.s(Ui.o(cur.get("tier_info")), "name"))
                + " - "
                + timeLeft(cur)
                + "</span></html>"),
        BorderLayout.CENTER);
    JButton play =
        Ui.primary(
            "  Play  ",
            () -> {
              // Switches to the cloudlife page before starting play with this realm's world id.
              // The cast requires that page to be a Pages.CloudLife.
              frame.show("cloudlife");
              ((Pages.CloudLife) frame.page("cloudlife")).play((int) Ui.n(cur, "world_id"));
            });
    // Play is enabled only for active realms, so frozen realms and any other status show it
    // disabled.
    play.setEnabled("active".equals(Ui.s(cur, "status")));
    head.add(play, BorderLayout.EAST);

    JPanel top = Ui.column();
    top.add(Pages.left(head));
    top.add(Ui.gap(10));
    String[][] tabs = {
      {"overview", "Overview"},
      {"world", "World"},
      {"environment", "Environment"},
      {"members", "Members"},
      {"log", "Activity"}
    };
    // The button group keeps exactly one tab toggle selected, and the toggle whose key equals tab
    // starts selected.
    ButtonGroup g = new ButtonGroup();
    JPanel tr = Ui.flow();
    CardLayout cl = new CardLayout();
    JPanel cards = new JPanel(cl);
    cards.setOpaque(false);
    for (String[] t : tabs) {
      JToggleButton b = new JToggleButton(t[1], t[0].equals(tab));
      g.add(b);
      b.addActionListener(
          e -> {
            // Storing the key before render is what makes the rebuilt strip and body show the
            // clicked tab.
            tab = t[0];
            render();
          });
      tr.add(b);
    }
    tr.add(
        Ui.button("Plugins, NPCs & ownership...", () -> frame.openWeb("?page=realm-manager")));
    top.add(Pages.left(tr));
    detail.add(top, BorderLayout.NORTH);

    javax.swing.JComponent panel;
    // The default branch covers "overview" and any key not listed.
    switch (tab) {
      case "world" -> panel = world();
      case "environment" -> panel = environment();
      case "members" -> panel = members();
      case "log" -> panel = log();
      default -> panel = overview();
    }
    detail.add(Ui.vscroll(panel), BorderLayout.CENTER);
    detail.revalidate();
    detail.repaint();
  }

  /**
   * Builds the stat cards, a frozen notice when the realm is frozen, usage against the package
   * limits, and the time and package card. Buttons there post changes and reload on success.
   */
  private javax.swing.JComponent overview() {
    JPanel p = Ui.column();
    JsonObject t = Ui.o(cur.get("tier_info"));
    JsonObject u = Ui.o(cur.get("usage"));

    JPanel stats = new JPanel(new Rich.WrapLayout(0, 10, 10));
    stats.setOpaque(false);
    stats.add(stat(Ui.n(cur, "online") + " / " + Ui.n(cur, "max_players"), "Players online"));
    // Lifetime realms show Forever instead of a countdown, with a matching caption.
    stats.add(
        stat(
            "lifetime".equals(Ui.s(cur, "ownership")) ? "Forever" : timeLeft(cur),
            "lifetime".equals(Ui.s(cur, "ownership")) ? "Lifetime of the Cloud" : "Rental time"));
    stats.add(stat(Ui.s(t, "name"), "Package"));
    stats.add(stat(Ui.s(cur, "status"), "Status"));
    p.add(Pages.left(stats));
    p.add(Ui.gap(12));

    if ("frozen".equals(Ui.s(cur, "status"))) {
      JPanel fr = new Ui.Card(new Color(0x3b2f0b));
      fr.setLayout(new BorderLayout());
      fr.add(
          Ui.text(
              "<html><b>This realm is frozen.</b> Its rental time ran out. Nothing has been deleted - add days to unfreeze it exactly as it was.</html>"));
      fr.setMaximumSize(new Dimension(Integer.MAX_VALUE, Ui.px(70)));
      p.add(Pages.left(fr));
      p.add(Ui.gap(12));
    }

    JPanel use = new Ui.Card();
    use.setLayout(new GridLayout(0, 1, 0, 4));
    use.add(Ui.h2("Usage"));
    // Each pair is the current count over the package limit, for example "Plugins 3 / 5".
    use.add(
        Ui.dim(
            "Plugins "
                + Ui.n(u, "plugin")
                + " / "
                + Ui.n(t, "plugins")
                + "    Extensions "
                + Ui.n(u, "extension")
                + " / "
                + Ui.n(t, "extensions")
                + "    NPCs "
                + Ui.n(u, "npc")
                + " / "
                + Ui.n(t, "npcs")));
    use.setMaximumSize(new Dimension(Integer.MAX_VALUE, Ui.px(80)));
    p.add(Pages.left(use));
    p.add(Ui.gap(12));

    JPanel time = new Ui.Card();
    time.setLayout(new GridLayout(0, 1, 0, 8));
    time.add(Ui.h2("Time & package"));
    // Only rentals get the day spinner, which runs from 1 to 365 and starts at 30. Lifetime realms
    // get a fixed sentence instead.
    if ("rental".equals(Ui.s(cur, "ownership"))) {
      JSpinner days = new JSpinner(new SpinnerNumberModel(30, 1, 365, 1));
      javax.swing.JLabel cost = Ui.dim("");
      // Cost is the number of days times the package's daily price. For example, 30 days at 40 CB
      // per day shows "= 1200 CB", in Ui.fmt's formatting. The label updates on every spinner
      // change and once at start.
      Runnable upd = () -> cost.setText("= " + Ui.fmt(((Integer) days.getValue()) * Ui.n(t, "daily")) + " CB");
      days.addChangeListener(e -> upd.run());
      upd.run();
      time.add(
          Ui.row(
              Ui.dim("Days"),
              days,
              Ui.primary(
                  "Add days",
                  () -> {
                    // The payload is the realm id plus the day count. After success the balance is
                    // refreshed and the realm is reloaded, so the new time left shows.
                    JsonObject b = body();
                    b.addProperty("days", (Integer) days.getValue());
                    Ui.async(
                        frame.cloud.cbPost("realm_add_days", b),
                        result -> {
                          Ui.toast("Days added", true);
                          frame.refreshBalance();
                          load(Ui.n(cur, "id"));
                        });
                  }),
              cost));
      // Only owners see the lifetime conversion. It asks for confirmation first, and the success
      // toast shows the cost the server returned.
      if (owner())
        time.add(
            Ui.row(
                Ui.button(
                    "Own it for the Lifetime of the Cloud ("
                        + Ui.fmt(Ui.n(t, "lifetime"))
                        + " CB, less credit)",
                    () -> {
                      if (!Ui.confirm(
                          "Lifetime ownership",
                          "Convert this rental to lifetime ownership for "
                              + Ui.fmt(Ui.n(t, "lifetime"))
                              + " CB, minus credit for unused days (up to half)?")) return;
                      Ui.async(
                          frame.cloud.cbPost("realm_lifetime", body()),
                          result -> {
                            Ui.toast(
                                "Paid " + Ui.fmt(Ui.n(result, "cost")) + " CB - it's yours for the lifetime of the cloud!", true);
                            frame.refreshBalance();
                            load(Ui.n(cur, "id"));
                          });
                    })));
    } else time.add(Ui.dim("Owned for the lifetime of the cloud. No renewals needed, ever."));
    // Owners get a tier selector whose labels show the lifetime price for lifetime realms, or the
    // daily price for rentals.
    if (owner()) {
      JsonArray tiers = Ui.a(cat, "tiers");
      // Both arrays follow the order of the tiers array, so the selected combo index maps straight
      // back to a tier id.
      String[] ids = new String[tiers.size()], labels = new String[tiers.size()];
      boolean life = "lifetime".equals(Ui.s(cur, "ownership"));
      for (int i = 0; i < tiers.size(); i++) {
        JsonObject x = Ui.o(tiers.get(i));
        ids[i] = Ui.s(x, "id");
        labels[i] =
            Ui.s(x, "name")
                + " - "
                + (life ? Ui.fmt(Ui.n(x, "lifetime")) + " CB" : Ui.fmt(Ui.n(x, "daily")) + " CB/day")
                + " - "
                + Ui.n(x, "players")
                + " players";
      }
      JComboBox<String> tier = new JComboBox<>(labels);
      // Preselects the current tier. If no id matches, the combo box keeps its first item.
      for (int i = 0; i < ids.length; i++) if (ids[i].equals(Ui.s(cur, "tier"))) tier.setSelectedIndex(i);
      time.add(
          Ui.row(
              tier,
              Ui.button(
                  "Upgrade",
                  () -> {
                    JsonObject b = body();
                    b.addProperty("tier", ids[tier.getSelectedIndex()]);
                    Ui.async(
                        frame.cloud.cbPost("realm_upgrade", b),
                        result -> {
                          Ui.toast(
                              "Upgraded"
                                  + (Ui.n(result, "cost") > 0 ? " for " + Ui.fmt(Ui.n(result, "cost")) + " CB" : ""),
                              true);
                          frame.refreshBalance();
                          load(Ui.n(cur, "id"));
                        });
                  })));
    }
    time.setMaximumSize(new Dimension(Integer.MAX_VALUE, Ui.px(200)));
    p.add(Pages.left(time));
    return p;
  }

  /**
   * Stat card with a large white value over a dim caption. Its width is at least Ui.px(150) and
   * its height is its preferred height.
   */
  private javax.swing.JComponent stat(String big, String label) {
    JPanel c = new Ui.Card();
    c.setLayout(new BorderLayout());
    JLabel b = new JLabel(big);
    b.setFont(Ui.font(Font.BOLD, 20));
    b.setForeground(Color.WHITE);
    c.add(b, BorderLayout.CENTER);
    c.add(Ui.dim(label), BorderLayout.SOUTH);
    var d = c.getPreferredSize();
    c.setPreferredSize(new Dimension(Math.max(Ui.px(150), d.width), d.height));
    return c;
  }

  /**
   * Base payload for every write. It takes the id of cur at the moment of the call, and callers
   * add further fields to it.
   */
  private JsonObject body() {
    JsonObject b = new JsonObject();
    b.addProperty("realm_id", Ui.n(cur, "id"));
    return b;
  }

  // Settings forms: grouped cards whose inputs are collected by key.
  private final Map<String, javax.swing.JComponent> inputs = new LinkedHashMap<>();

  /**
   * Card that stacks its children top to bottom with BoxLayout, starting with the heading.
   */
  private JPanel form(String title) {
    JPanel c = new Ui.Card();
    c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
    add(c, Ui.h2(title));
    c.add(Ui.gap(6));
    return c;
  }

  /**
   * Left-aligns the component and fixes its maximum height at its preferred height while letting
   * its width grow. Without this, BoxLayout would stretch fields vertically. Text areas get at
   * least Ui.px(60) of height.
   */
  private static void add(JPanel c, javax.swing.JComponent x) {
    x.setAlignmentX(0);
    java.awt.Dimension pd = x.getPreferredSize();
    x.setMaximumSize(new java.awt.Dimension(
        Integer.MAX_VALUE,
        x instanceof javax.swing.JTextArea ? Math.max(pd.height, Ui.px(60)) : pd.height));
    c.add(x);
  }

  /**
   * Puts the label above the input. The input is registered for collect only when key is non-null,
   * which is why the password field, passed with null, is left out.
   */
  private void field(JPanel c, String label, String key, javax.swing.JComponent input) {
    add(c, Ui.dim(label));
    add(c, input);
    c.add(Ui.gap(8));
    if (key != null) inputs.put(key, input);
  }

  /**
   * Shows the second column as labels and keeps the full table on the combo box, so collect can
   * turn the selected index back into the first-column value. A value with no match leaves the
   * first item selected.
   */
  private JComboBox<String> select(String[][] opts, String value) {
    String[] labels = new String[opts.length];
    for (int i = 0; i < opts.length; i++) labels[i] = opts[i][1];
    JComboBox<String> b = new JComboBox<>(labels);
    for (int i = 0; i < opts.length; i++) if (opts[i][0].equals(value)) b.setSelectedIndex(i);
    b.putClientProperty("values", opts);
    return b;
  }

  /**
   * Unlike field, always registers the checkbox under its key.
   */
  private JCheckBox check(JPanel c, String label, String key, boolean v) {
    JCheckBox b = new JCheckBox(label, v);
    b.setOpaque(false);
    add(c, b);
    inputs.put(key, b);
    return b;
  }

  @SuppressWarnings("unchecked")
  private JsonObject collect() {
    JsonObject s = new JsonObject();
    for (Map.Entry<String, javax.swing.JComponent> e : inputs.entrySet()) {
      javax.swing.JComponent c = e.getValue();
      if (c instanceof JCheckBox b) s.addProperty(e.getKey(), b.isSelected());
      else if (c instanceof JComboBox<?> b) {
        String[][] o = (String[][]) c.getClientProperty("values");
        s.addProperty(e.getKey(), o[b.getSelectedIndex()][0]);
      } else if (c instanceof JSpinner b) s.addProperty(e.getKey(), ((Number) b.getValue()).doubleValue());
      else if (c instanceof javax.swing.JTextArea b) s.addProperty(e.getKey(), b.getText());
      else if (c instanceof JTextField b) s.addProperty(e.getKey(), b.getText());
    }
    return s;
  }

  /**
   * Wraps the values under "settings" next to the realm id, then reloads after success. A second
   * toast appears when the response sets regen_hint.
   */
  private void saveSettings(JsonObject settings, String msg) {
    JsonObject b = body();
    b.add("settings", settings);
    Ui.async(
        frame.cloud.cbPost("realm_settings", b),
        r -> {
          Ui.toast(msg, true);
          if (Ui.b(r, "regen_hint"))
            Ui.toast("Biome changes apply to land that hasn't been generated yet. Regenerate (on the web) to apply everywhere.");
          load(Ui.n(cur, "id"));
        });
  }

  /**
   * Clears the shared input map first, so only this tab's fields are collected. It lays out
   * Identity, Access and Terrain as three equal columns.
   */
  private javax.swing.JComponent world() {
    inputs.clear();
    JsonObject s = Ui.o(cur.get("settings"));
    JPanel p = new JPanel(new GridLayout(1, 3, 12, 0));
    p.setOpaque(false);

    // Identity
    JPanel id = form("Identity");
    field(id, "Name", "name", new JTextField(Ui.s(cur, "name")));
    javax.swing.JTextArea desc = new javax.swing.JTextArea(Ui.s(cur, "description"), 3, 20);
    desc.setBorder(BorderFactory.createLineBorder(Ui.LINE));
    desc.setLineWrap(true);
    field(id, "Description", "description", desc);
    field(id, "Message of the day", "motd", new JTextField(Ui.s(s, "motd")));
    field(id, "Welcome message (on join)", "welcome", new JTextField(Ui.s(s, "welcome")));
    StringBuilder tags = new StringBuilder();
    // Tags are joined with ", ", so ["pvp","build"] shows as "pvp, build".
    for (JsonElement t : Ui.a(s, "tags")) tags.append(tags.length() > 0 ? ", " : "").append(t.getAsString());
    field(id, "Tags (comma separated)", "tags", new JTextField(tags.toString()));

    // Access
    JPanel acc = form("Access");
    field(
        acc,
        "Visibility",
        "visibility",
        select(
            new String[][] {
              {"public", "Public - listed in the Realm Browser"},
              {"unlisted", "Unlisted - only with the world id"},
              {"private", "Private - members only"}
            },
            Ui.s(cur, "visibility")));
    JPasswordField pw = new JPasswordField();
    // The placeholder tells whether a password is already set, and the field itself always starts
    // empty.
    pw.putClientProperty(
        "JTextField.placeholderText", Ui.b(cur, "has_password") ? "(unchanged)" : "none");
    field(
        acc,
        "Password (blank = keep" + (Ui.b(cur, "has_password") ? ", currently set)" : ", none)"),
        null,
        pw);
    check(acc, "Whitelist - only members can join", "whitelist", Ui.b(s, "whitelist"));
    // The spinner's upper bound is the package player limit, with a minimum of 1. The start value
    // is clamped into that range: with a limit of 10, a stored 0 shows as 1 and a stored 25 shows
    // as 10.
    long maxP = Ui.n(Ui.o(cur.get("tier_info")), "players");
    field(
        acc,
        "Max players (package limit " + maxP + ")",
        "max_players",
        new JSpinner(
            new SpinnerNumberModel(
                (int) Math.min(maxP, Math.max(1, Ui.n(cur, "max_players"))),
                1,
                (int) Math.max(1, maxP),
                1)));
    field(
        acc,
        "Who can build",
        "build",
        select(
            new String[][] {
              {"everyone", "Everyone"},
              {"members", "Members and up"},
              {"builders", "Builders and up"}
            },
            Ui.s(s, "build")));
    field(
        acc,
        "Spawn protection radius (blocks)",
        "spawn_protect",
        new JSpinner(new SpinnerNumberModel((int) Ui.n(s, "spawn_protect"), 0, 128, 1)));
    check(acc, "Allow custom marketplace blocks", "custom_blocks", Ui.b(s, "custom_blocks"));

    // Terrain
    JPanel ter = form("Terrain");
    add(ter, Ui.dim("Seed: " + Ui.s(cur, "seed_text", Ui.s(cur, "seed"))));
    ter.add(Ui.gap(6));
    // One checkbox per catalog biome, checked from the realm's own biome map. They are kept
    // outside the input map and sent as a nested "biomes" object.
    JsonObject biomes = Ui.o(cat.get("biomes"));
    JsonObject mine = Ui.o(s.get("biomes"));
    Map<String, JCheckBox> bio = new LinkedHashMap<>();
    for (String b : biomes.keySet()) {
      JCheckBox c = new JCheckBox(Ui.s(biomes, b), Ui.b(mine, b));
      c.setOpaque(false);
      add(ter, c);
      bio.put(b, c);
    }
    JsonObject sp = Ui.o(s.get("spawn"));
    // Each spawn coordinate starts blank when the realm has no value for it.
    JTextField sx = new JTextField(sp.has("x") ? Ui.s(sp, "x") : "", 4);
    JTextField sy = new JTextField(sp.has("y") ? Ui.s(sp, "y") : "", 4);
    JTextField sz = new JTextField(sp.has("z") ? Ui.s(sp, "z") : "", 4);
    ter.add(Ui.gap(8));
    add(ter, Ui.dim("<html>Spawn point (x, y, z)<br>or type /realm setspawn in-game</html>"));
    add(ter, Ui.row(sx, sy, sz));

    p.add(id);
    p.add(acc);
    p.add(ter);

    JPanel out = Ui.column();
    out.add(Pages.left(p));
    out.add(Ui.gap(12));
    JButton save =
        Ui.primary(
            "Save world settings",
            () -> {
              JsonObject v = collect();
              // Spinner values come out of collect as doubles, so these two are re-added as whole
              // numbers, for example 20.0 becomes 20.
              v.addProperty("max_players", (int) Ui.d(v, "max_players"));
              v.addProperty("spawn_protect", (int) Ui.d(v, "spawn_protect"));
              JsonObject b = new JsonObject();
              bio.forEach((k, c) -> b.addProperty(k, c.isSelected()));
              v.add("biomes", b);
              // A blank password leaves the key out of the payload entirely.
              String pass = new String(pw.getPassword());
              if (!pass.isEmpty()) v.addProperty("password", pass);
              try {
                // Spawn is sent only when all three fields have text. If any is blank, no spawn
                // key is sent. Text that is not a number stops the whole save with a toast.
                if (!sx.getText().trim().isEmpty()
                    && !sy.getText().trim().isEmpty()
                    && !sz.getText().trim().isEmpty()) {
                  JsonObject spn = new JsonObject();
                  spn.addProperty("x", Double.parseDouble(sx.getText().trim()));
                  spn.addProperty("y", Double.parseDouble(sy.getText().trim()));
                  spn.addProperty("z", Double.parseDouble(sz.getText().trim()));
                  v.add("spawn", spn);
                }
              } catch (NumberFormatException e) {
                Ui.toast("Spawn coordinates must be numbers");
                return;
              }
              saveSettings(v, "World settings saved");
            });
    // The form is always built, but saving needs owner, admin or staff.
    save.setEnabled(ownerOrAdmin());
    out.add(Pages.left(Ui.row(save)));
    return out;
  }

  /**
   * Clears the shared input map, then builds the Sky and Gameplay columns. Everything is
   * registered through field or check, so collect() alone forms the payload.
   */
  private javax.swing.JComponent environment() {
    inputs.clear();
    JsonObject s = Ui.o(cur.get("settings"));
    JPanel p = new JPanel(new GridLayout(1, 2, 12, 0));
    p.setOpaque(false);

    JPanel sky = form("Sky");
    JsonArray weather = Ui.a(cat, "weather");
    String[][] w = new String[weather.size()][];
    // Weather choices come from the catalog. Labels replace underscores with spaces and pad "+",
    // so a key such as a_b+c reads "a b + c".
    for (int i = 0; i < weather.size(); i++) {
      String k = weather.get(i).getAsString();
      w[i] = new String[] {k, k.replace('_', ' ').replace("+", " + ")};
    }
    field(sky, "Weather", "weather", select(w, Ui.s(s, "weather")));
    field(
        sky,
        "Time of day",
        "time_mode",
        select(
            new String[][] {
              {"cycle", "Normal day/night cycle"},
              {"day", "Always day"},
              {"night", "Always night"},
              {"sunrise", "Always sunrise"},
              {"sunset", "Always sunset"},
              {"fixed", "Fixed hour..."}
            },
            Ui.s(s, "time_mode")));
    // Hour from 0 to 23.99 in steps of 0.5, sent as a double like the other spinner values.
    field(
        sky,
        "Fixed hour (0-24)",
        "time_hour",
        new JSpinner(new SpinnerNumberModel(Ui.d(s, "time_hour"), 0.0, 23.99, 0.5)));

    JPanel gp = form("Gameplay");
    field(
        gp,
        "Difficulty",
        "difficulty",
        select(
            new String[][] {
              {"peaceful", "Peaceful"},
              {"easy", "Easy"},
              {"normal", "Normal"},
              {"hard", "Hard"}
            },
            Ui.s(s, "difficulty")));
    field(
        gp,
        "Default game mode",
        "default_gamemode",
        select(
            new String[][] {{"creative", "Creative"}, {"survival", "Survival"}},
            Ui.s(s, "default_gamemode")));
    check(gp, "PvP (players can damage each other)", "pvp", Ui.b(s, "pvp"));
    check(gp, "Allow flying", "allow_fly", Ui.b(s, "allow_fly"));
    check(gp, "Ambient creatures", "creatures", Ui.b(s, "creatures"));

    p.add(sky);
    p.add(gp);
    JPanel out = Ui.column();
    out.add(Pages.left(p));
    out.add(Ui.gap(12));
    JButton save =
        Ui.primary("Save environment", () -> saveSettings(collect(), "Environment saved. Players see it within seconds."));
    save.setEnabled(ownerOrAdmin());
    out.add(Pages.left(Ui.row(save)));
    return out;
  }

  /**
   * Builds the add/update row and a member list filled when the realm_members response arrives. If
   * the request fails, its error text is shown in the list instead.
   */
  private javax.swing.JComponent members() {
    JPanel p = Ui.column();
    JTextField user = new JTextField(16);
    user.putClientProperty("JTextField.placeholderText", "Username");
    JComboBox<String> role = new JComboBox<>(new String[] {"member", "builder", "admin", "banned"});
    JPanel listP = Ui.column();
    // Rebuilds the list rows from a members array. Owner rows never get a Remove button, and other
    // rows get one only for owner, admin or staff.
    java.util.function.Consumer<JsonArray> draw =
        ms -> {
          listP.removeAll();
          for (JsonElement e : ms) {
            JsonObject m = Ui.o(e);
            JPanel row = new JPanel(new BorderLayout());
            row.setOpaque(false);
            row.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Ui.LINE),
                    BorderFactory.createEmptyBorder(8, 4, 8, 4)));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Ui.px(46)));
            String r = Ui.s(m, "role");
            row.add(
                Ui.row(
                    Ui.text(Ui.s(m, "username")),
                    Ui.badge(
                        r,
                        "banned".equals(r) ? Ui.BAD : "owner".equals(r) ? Ui.WARN : Ui.ACCENT),
                    Ui.dim(Ui.s(m, "created_at"))),
                BorderLayout.WEST);
            if (!"owner".equals(r) && ownerOrAdmin())
              row.add(
                  Ui.button(
                      "Remove", () -> setMember(Ui.s(m, "username"), "remove", listP)),
                  BorderLayout.EAST);
            row.setAlignmentX(0);
            listP.add(row);
          }
          // An empty array shows "No members yet." instead of rows.
          if (ms.size() == 0) listP.add(Ui.empty("No members yet."));
          listP.revalidate();
          listP.repaint();
        };
    // The redraw function is stored on the list panel, so setMember can redraw from the server's
    // response without reloading the page.
    listP.putClientProperty("draw", draw);
    // Posts the chosen role for the trimmed username, which also updates an existing member.
    JButton add = Ui.primary("Add / update", () -> setMember(user.getText().trim(), (String) role.getSelectedItem(), listP));
    add.setEnabled(ownerOrAdmin());
    JPanel c = new Ui.Card();
    c.setLayout(new BorderLayout(0, 10));
    c.add(Ui.row(user, role, add), BorderLayout.NORTH);
    c.add(listP, BorderLayout.CENTER);
    c.add(
        Ui.dim(
            "<html><div style='width:560px'>Owner: everything - Admin: settings, members, plugins, NPCs - Builder: build anywhere - Member: build where allowed, join private realms - Banned: can't join.</div></html>"),
        BorderLayout.SOUTH);
    p.add(Pages.left(c));
    Ui.async(
        frame.cloud.cb("realm_members", Map.of("realm_id", Long.toString(Ui.n(cur, "id")))),
        d -> draw.accept(Ui.a(d, "members")),
        e -> {
          listP.add(Ui.empty(e));
          listP.revalidate();
        });
    return p;
  }

  @SuppressWarnings("unchecked")
  private void setMember(String username, String role, JPanel listP) {
    if (username.isEmpty()) {
      Ui.toast("Enter a username");
      return;
    }
    if ("remove".equals(role)
        && !Ui.confirm("Remove member", "Remove " + username + " from " + Ui.s(cur, "name") + "?")) return;
    JsonObject b = body();
    b.addProperty("username", username);
    b.addProperty("role", role);
    Ui.async(
        frame.cloud.cbPost("realm_member", b),
        d -> {
          ((java.util.function.Consumer<JsonArray>) listP.getClientProperty("draw"))
              .accept(Ui.a(d, "members"));
          Ui.toast("Members updated", true);
        });
  }

  /**
   * Returns an empty panel at once and fills it when the log response arrives. Each entry shows
   * its time, kind and text, plus the username when present, all HTML-escaped. An error shows its
   * text in the panel.
   */
  private javax.swing.JComponent log() {
    JPanel p = Ui.column();
    Ui.async(
        frame.cloud.cb("realm_log", Map.of("realm_id", Long.toString(Ui.n(cur, "id")))),
        d -> {
          JsonArray l = Ui.a(d, "log");
          if (l.size() == 0) p.add(Ui.empty("No activity yet."));
          for (JsonElement e : l) {
            JsonObject x = Ui.o(e);
            javax.swing.JLabel row =
                Ui.text(
                    "<html><span style='color:#9aa0d0'>"
                        + Ui.esc(Ui.s(x, "created_at"))
                        + "</span> &nbsp;<b>"
                        + Ui.esc(Ui.s(x, "kind"))
                        + "</b> "
                        + Ui.esc(Ui.s(x, "text"))
                        + (Ui.s(x, "username").isEmpty()
                            ? ""
                            : " <span style='color:#9aa0d0'>- " + Ui.esc(Ui.s(x, "username")) + "</span>")
                        + "</html>");
            row.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Ui.LINE),
                    BorderFactory.createEmptyBorder(6, 2, 6, 2)));
            row.setAlignmentX(0);
            p.add(row);
          }
          p.revalidate();
          p.repaint();
        },
        e -> {
          p.add(Ui.empty(e));
          p.revalidate();
        });
    return p;
  }

}
