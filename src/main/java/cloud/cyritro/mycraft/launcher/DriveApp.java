/*
 * A Swing panel for browsing and managing files held by a remote service. It has a sidebar of five
 * scopes with a storage bar, a top bar with breadcrumbs, search and view toggles, and a scrolling
 * item area drawn as a grid or a list. Navigation state (scope, parentId, path) drives load(),
 * which fetches items asynchronously into the cached array that draw() renders. A loadSeq counter
 * discards late responses. Context-menu actions, uploads and purchases post to the service and
 * then call load() and sometimes quota() again so the view and the quota bar catch up.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * CloudDrive inside the launcher: the five scopes (mine/photos/shared/friends/public), breadcrumbs, search,
 * grid/list, drag-and-drop and multi-file upload to the folder you're in with skip reasons, sharing,
 * visibility, and the CloudBit purchase for storage.
 */
public final class DriveApp implements CloudApp {

    /**
     * Each entry pairs a scope key with its sidebar label; drawCrumbs looks labels up by a key
     * list in this same order, so reordering one means reordering the other.
     */
    private static final String[][] SCOPES = {
        {"mine", "📁 My Files"}, {"photos", "🖼️ Photos"}, {"shared", "🤝 Shared with me"},
        {"friends", "👥 Friends"}, {"public", "🌐 Public"}
    };
    /**
     * Equals 25 × 1024 × 1024 bytes; upload() rejects only files strictly larger, so a file of
     * exactly this size is sent.
     */
    private static final long MAX_UPLOAD = 26_214_400L; // 25 MB upload cap

    private final Cloud cloud;
    private final Consumer<String> openWeb;
    private final JPanel root = new JPanel(new BorderLayout());
    private final JPanel side = Kit.col();
    private final JPanel crumbs = Kit.flow(4);
    private final JPanel items = Kit.col();
    private final Kit.Field search = Kit.pill("Search my files…");
    private final Kit.Text quotaText = Kit.wrap("", 0, 12, Kit.DIM, 2);
    private final JComponent quotaBar;
    private final Map<String, Kit.Box> scopeButtons = new LinkedHashMap<>();
    /**
     * Percent of the storage limit used, set by quota(); it may exceed 100, and the painter clamps
     * the fill to the full width.
     */
    private double quotaPct;

    /**
     * Scope key from SCOPES; "photos" is sent to the server as "mine" and filtered client-side in
     * draw().
     */
    private String scope = "mine";
    /**
     * Folder currently open; null means the scope's top level.
     */
    private Long parentId;
    /**
     * Breadcrumb trail from the top level down; when non-empty, its last entry's id is the current
     * parentId.
     */
    private final List<Object[]> path = new ArrayList<>(); // {id, name}
    private boolean grid = true;
    private JsonArray all = new JsonArray();
    /**
     * Time of the last answered load in epoch milliseconds; it stays 0 until the first response,
     * so the first shown() always reloads.
     */
    private long loadedAt;
    /**
     * Bumped on every load(); a response is applied only if its captured number is still the
     * latest.
     */
    private int loadSeq;

    public DriveApp(Cloud cloud, Consumer<String> openWeb) {
        this.cloud = cloud;
        this.openWeb = openWeb;
        root.setBackground(Kit.APP_BG);
        side.setOpaque(true); side.setBackground(Kit.SIDEBAR);
        side.setBorder(new EmptyBorder(Kit.px(14), Kit.px(12), Kit.px(14), Kit.px(12)));
        side.setPreferredSize(new Dimension(Kit.px(230), 10));

        JButton up = Kit.button("⬆️ Upload", Kit.Style.PRIMARY, this::pickUpload);
        side.add(cap(up)); side.add(Kit.vgap(8));
        side.add(cap(Kit.button("📁 New folder", Kit.Style.GHOST, this::newFolder))); side.add(Kit.vgap(14));

        for (String[] s : SCOPES) {
            Kit.Box b = new Kit.Box(new Color(0, 0, 0, 0), 10).hover(Kit.ITEM_HOVER)
                .selected(Kit.SELECTED, new Color(124, 131, 255, 120));
            b.pad(8, 12, 8, 12);
            b.setLayout(new BorderLayout());
            b.add(Kit.text(s[1], 0, 14, Color.WHITE));
            // Choosing a scope returns to its top level and clears the search. If the box held
            // text, clearing it also fires the document listener's debounced load, and loadSeq
            // keeps only the newest response.
            b.onClick(() -> { scope = s[0]; parentId = null; path.clear(); search.setText(""); drawScopes(); load(); });
            scopeButtons.put(s[0], b);
            side.add(cap(b)); side.add(Kit.vgap(3));
        }
        side.add(Kit.vgap(16));

        quotaBar = new JComponent() {
            @Override protected void paintComponent(Graphics base) {
                // Drawing on a copy keeps the antialiasing and paint changes off the shared
                // Graphics; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) base.create(); Kit.aa(g);
                int h = getHeight();
                g.setColor(new Color(255, 255, 255, 26));
                g.fillRoundRect(0, 0, getWidth(), h, h, h);
                // Above 90% the fill turns red instead of the gradient.
                g.setPaint(quotaPct > 90 ? new Color(0xf87171) : Kit.gradient(getWidth(), h));
                // Fill width is width × pct/100, clamped to the full width and never narrower than
                // the height so the rounded cap stays whole. For a 200 px bar, 45% gives 90 px and
                // 150% gives 200 px.
                g.fillRoundRect(0, 0, (int) Math.max(h, getWidth() * Math.min(1, quotaPct / 100)), h, h, h);
                g.dispose();
            }
            @Override public Dimension getPreferredSize() { return new Dimension(10, Kit.px(8)); }
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, Kit.px(8)); }
        };
        side.add(Kit.full(Kit.text("STORAGE", 1, 11, Kit.DIM)));
        side.add(Kit.vgap(6));
        side.add(Kit.full(quotaBar));
        side.add(Kit.vgap(6));
        side.add(Kit.full(quotaText));
        side.add(Kit.vgap(8));
        side.add(cap(Kit.small("💠 Buy more storage", Kit.Style.CB, this::buyStorage)));
        side.add(Box.createVerticalGlue());
        root.add(side, BorderLayout.WEST);

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        JPanel bar = new JPanel(new BorderLayout(Kit.px(10), 0));
        bar.setOpaque(true); bar.setBackground(Kit.PANEL);
        bar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.LINE),
            new EmptyBorder(Kit.px(10), Kit.px(14), Kit.px(10), Kit.px(14))));
        search.setPreferredSize(new Dimension(Kit.px(260), Kit.px(36)));
        // Typing reaches load() only through the wrapper Kit.debounce returns for a 350 delay, not
        // directly on each keystroke.
        Runnable doSearch = Kit.debounce(350, this::load);
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { doSearch.run(); }
            public void removeUpdate(DocumentEvent e) { doSearch.run(); }
            // changedUpdate reports attribute changes rather than text edits, so it triggers
            // nothing.
            public void changedUpdate(DocumentEvent e) { }
        });
        bar.add(crumbs, BorderLayout.CENTER);
        // The grid and list buttons redraw from the cached items without fetching; only the
        // refresh button reloads.
        JPanel right = Kit.row(6, search,
            Kit.small("▦", Kit.Style.GHOST, () -> { grid = true; draw(); }),
            Kit.small("☰", Kit.Style.GHOST, () -> { grid = false; draw(); }),
            Kit.small("🔄", Kit.Style.GHOST, this::load));
        bar.add(right, BorderLayout.EAST);
        main.add(bar, BorderLayout.NORTH);

        items.setBorder(new EmptyBorder(Kit.px(14), Kit.px(14), Kit.px(20), Kit.px(14)));
        JScrollPane sp = Kit.scroll(items, Kit.APP_BG);
        main.add(sp, BorderLayout.CENTER);
        root.add(main, BorderLayout.CENTER);

        // Drag and drop, anywhere on the app.
        TransferHandler drop = new TransferHandler() {
            // Only drops carrying a file list are accepted.
            @Override public boolean canImport(TransferSupport s) { return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor); }
            @SuppressWarnings("unchecked")
            @Override public boolean importData(TransferSupport s) {
                try {
                    // Any failure while reading the dropped files returns false, so the drop is
                    // refused and nothing is uploaded.
                    upload((List<File>) s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
                    return true;
                } catch (Exception e) { return false; }
            }
        };
        // The one handler is set on the root, the item column and the scroll pane so a drop lands
        // anywhere in the app.
        root.setTransferHandler(drop);
        items.setTransferHandler(drop);
        sp.setTransferHandler(drop);

        drawScopes();
        drawCrumbs();
        // The constructor only shows a placeholder; the first fetch comes from shown() or
        // reload().
        items.add(Kit.empty("⏳", "Loading files…"));
    }

    /**
     * Left-aligns a sidebar child and caps its height at its preferred height while leaving its
     * width unbounded, so it stretches across the column but not down it.
     */
    private static <C extends JComponent> C cap(C c) {
        c.setAlignmentX(0f);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    @Override public JComponent view() { return root; }

    /**
     * Reloads only when the last answered load is more than 60 seconds old.
     */
    @Override public void shown() { if (System.currentTimeMillis() - loadedAt > 60_000) reload(); }

    @Override public void reload() { load(); quota(); }

    @Override public void open(String link) {
        if (link == null) return;
        // Picks a numeric folder or parent_id query value, so "?action=x&folder=42" opens folder
        // 42 under My Files; links without such a value are ignored.
        Matcher m = Pattern.compile("[?&](?:folder|parent_id)=(\\d+)").matcher(link);
        if (m.find()) {
            scope = "mine";
            parentId = Long.parseLong(m.group(1));
            path.clear();
            // The folder's real name isn't in the link, so the trail gets a single generic entry.
            path.add(new Object[] { parentId, "Folder" });
            drawScopes();
            load();
        }
    }

    private void drawScopes() {
        scopeButtons.forEach((k, b) -> b.setSelected(k.equals(scope)));
        // The search box is shown only in the two scopes whose query takes search text.
        search.setVisible("mine".equals(scope) || "photos".equals(scope));
    }

    // ---- loading -------------------------------------------------------------------------------

    private void load() {
        // Builds the list query from scope, search text and folder. For example, mine with
        // parentId 7 and no text sends scope=mine&parent_id=7, and typing "cat" sends
        // scope=mine&q=cat instead, because a search spans the whole tree. Photos always sends a q
        // ("." when the box is empty) and never a parent_id.
        Map<String, String> q = new LinkedHashMap<>();
        q.put("scope", "photos".equals(scope) ? "mine" : scope);
        String s = search.getText().trim();
        boolean searching = !s.isEmpty() && "mine".equals(scope);
        if (parentId != null && !searching && !"photos".equals(scope))
            q.put("parent_id", Long.toString(parentId));
        if (searching) q.put("q", s);
        if ("photos".equals(scope)) q.put("q", s.isEmpty() ? "." : s);
        // Breadcrumbs are redrawn before the fetch, so they reflect the new position while the
        // request is still pending.
        drawCrumbs();
        int seq = ++loadSeq;
        Ui.async(cloud.siteRaw("files_list", q), d -> {
            if (seq != loadSeq) return;
            loadedAt = System.currentTimeMillis();
            // A reply with success false shows the server's error and leaves the cached items as
            // they were.
            if (!Ui.b(d, "success")) { set(Kit.empty("❌", Ui.s(d, "error", "Failed to load files"))); return; }
            all = Ui.a(d, "items");
            draw();
        }, e -> { if (seq == loadSeq) set(Kit.empty("⚠️", e)); });
    }

    /**
     * quota() fetches the drive quota. An unlimited account or a zero limit gives 0%, which avoids
     * dividing by zero; 512 MB used of 1024 MB gives 50%. On error the text is cleared but the bar
     * keeps its old percent.
     */
    private void quota() {
        Ui.async(cloud.cb("drive_quota"), d -> {
            JsonObject q = Ui.o(d.get("quota"));
            long used = Ui.n(q, "used"), limit = Ui.n(q, "limit");
            quotaPct = Ui.b(q, "unlimited") ? 0 : (limit > 0 ? used * 100.0 / limit : 0);
            quotaText.setText(Kit.size(used)
                + (Ui.b(q, "unlimited") ? " used · unlimited" : " of " + Kit.size(limit) + " used")
                + " · " + Ui.n(q, "files") + " files");
            quotaBar.repaint();
        }, e -> quotaText.setText(""));
    }

    /**
     * Replaces the whole item area with a single component.
     */
    private void set(JComponent c) { items.removeAll(); items.add(c); items.revalidate(); items.repaint(); }

    // ---- breadcrumbs ---------------------------------------------------------------------------

    private void drawCrumbs() {
        crumbs.removeAll();
        String s = search.getText().trim();
        // The results header appears only while the box is visible, so leftover text in a scope
        // that hides the box still shows the folder trail.
        if (!s.isEmpty() && search.isVisible()) {
            crumbs.add(Kit.text("🔍 Results for “" + s + "”", 1, 15, Color.WHITE));
        } else {
            String home = "mine".equals(scope) ? "My Files"
                : SCOPES[Arrays.asList("mine", "photos", "shared", "friends", "public").indexOf(scope)][1].substring(3);
            // The home crumb counts as last, and so is not clickable, only when the trail is
            // empty; clicking it returns to the top level.
            crumbs.add(crumb(home, path.isEmpty(), () -> { parentId = null; path.clear(); load(); }));
            for (int i = 0; i < path.size(); i++) {
                Object[] p = path.get(i);
                int idx = i;
                crumbs.add(Kit.text("›", 0, 15, Kit.DIM));
                crumbs.add(crumb((String) p[1], i == path.size() - 1, () -> {
                    while (path.size() > idx + 1) path.remove(path.size() - 1);
                    parentId = (Long) p[0];
                    load();
                }));
            }
        }
        crumbs.revalidate(); crumbs.repaint();
    }

    /**
     * The last crumb is bold white and has no click action, since it is the folder already shown.
     */
    private JComponent crumb(String name, boolean last, Runnable go) {
        Kit.Box b = new Kit.Box(new Color(0, 0, 0, 0), 8).hover(Kit.ITEM_HOVER);
        b.pad(4, 8, 4, 8);
        b.add(Kit.text(name, last ? 1 : 0, 15, last ? Color.WHITE : Kit.TEXT2));
        if (!last) b.onClick(go);
        return b;
    }

    // ---- items ---------------------------------------------------------------------------------

    private static boolean isImage(JsonObject it) { return Ui.s(it, "mime_type").startsWith("image/"); }
    /**
     * The server marks folders with a numeric is_folder equal to 1.
     */
    private static boolean isFolder(JsonObject it) { return Ui.n(it, "is_folder") == 1; }

    /**
     * Checks run in order: folder, then MIME prefixes, then filename endings. So "notes.txt" sent
     * as text/plain gets 📄 from the extension test before the text/ fallback, and a PDF gets 📕
     * whatever its name.
     */
    private static String icon(JsonObject it) {
        if (isFolder(it)) return "📁";
        String m = Ui.s(it, "mime_type"), n = Ui.s(it, "name").toLowerCase();
        if (m.startsWith("image/")) return "🖼️";
        if (m.startsWith("video/")) return "🎬";
        if (m.startsWith("audio/")) return "🎵";
        if (m.contains("pdf")) return "📕";
        if (n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z") || m.contains("zip")) return "🗜️";
        if (n.endsWith(".doc") || n.endsWith(".docx") || n.endsWith(".cpaper") || n.endsWith(".txt") || n.endsWith(".md")) return "📄";
        if (n.endsWith(".xls") || n.endsWith(".xlsx") || n.endsWith(".csv")) return "📊";
        if (n.endsWith(".ppt") || n.endsWith(".pptx")) return "📽️";
        if (n.endsWith(".apk") || n.endsWith(".exe") || n.endsWith(".jar")) return "📦";
        // The catch-all for code: any text/ MIME type, or a name ending in one of the listed
        // source extensions.
        if (m.startsWith("text/") || n.matches(".*\\.(js|php|java|py|html|css|json|c|cpp|ts)$")) return "📝";
        return "📎";
    }

    /**
     * Rebuilds the item area from the cached array; in the photos scope, items that are not images
     * are dropped here rather than by the server.
     */
    private void draw() {
        items.removeAll();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : all) {
            JsonObject it = Ui.o(e);
            if ("photos".equals(scope) && !isImage(it)) continue;
            list.add(it);
        }
        if (list.isEmpty()) {
            // A non-empty search wins over the scope-specific empty message.
            String msg = !search.getText().trim().isEmpty() ? "No files match your search."
                : "photos".equals(scope) ? "No photos yet. Upload some!"
                : "shared".equals(scope) ? "Nothing has been shared with you yet."
                : "friends".equals(scope) ? "Your friends haven't shared any files."
                : "public".equals(scope) ? "No public files yet."
                : "This folder is empty. Drop files here or click Upload.";
            items.add(Kit.empty("photos".equals(scope) ? "🖼️" : "📂", msg));
        } else if (grid) {
            // Grid of tiles built by Kit.grid with arguments 150 and 10.
            JPanel g = Kit.grid(150, 10);
            for (JsonObject it : list) g.add(tile(it));
            items.add(g);
        } else {
            // List mode stacks full-width rows with a 4-unit gap between them.
            for (JsonObject it : list) { items.add(Kit.full(listRow(it))); items.add(Kit.vgap(4)); }
        }
        items.revalidate(); items.repaint();
    }

    private JComponent tile(JsonObject it) {
        Kit.Box b = new Kit.Box(Kit.ITEM, 14).border(Kit.LINE).hover(Kit.ITEM_HOVER);
        b.pad(10, 10, 10, 10);
        b.setLayout(new BorderLayout(0, Kit.px(8)));
        JComponent thumb;
        // Image tiles start with an emoji placeholder. When Kit.Images delivers the thumbnail
        // (requested at 260, twice the 130 display width), the callback swaps the holder's
        // contents for the picture.
        if (isImage(it)) {
            Kit.Picture p = new Kit.Picture(Kit.px(130), Kit.px(96), 10);
            JPanel c = new JPanel(new BorderLayout());
            c.setOpaque(false); c.setPreferredSize(new Dimension(Kit.px(130), Kit.px(96)));
            c.add(Kit.text("🖼️", 0, 48, Color.WHITE).center(), BorderLayout.CENTER);
            Kit.Images.get(cloud, "?action=files_download&file_id=" + Ui.s(it, "id") + "&inline=1", Kit.px(260),
                img -> { c.removeAll(); JPanel f = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                         f.setOpaque(false); f.add(p.set(img)); c.add(f, BorderLayout.CENTER); c.revalidate(); c.repaint(); });
            thumb = c;
        } else {
            Kit.Text e = Kit.text(icon(it), 0, 48, Color.WHITE).center();
            e.setPreferredSize(new Dimension(Kit.px(130), Kit.px(96)));
            thumb = e;
        }
        b.add(thumb, BorderLayout.CENTER);
        JPanel cap = Kit.col();
        Kit.Text n = Kit.text(Ui.s(it, "name"), 1, 13, Color.WHITE).center();
        cap.add(Kit.full(n));
        String sub = isFolder(it) ? "Folder" : Kit.size(Ui.n(it, "file_size"));
        // Outside mine and photos the items may belong to others, so the owner's name is appended.
        if (!"mine".equals(scope) && !"photos".equals(scope)) sub += " · " + Ui.s(it, "owner_name");
        cap.add(Kit.full(Kit.text(sub, 0, 11.5f, Kit.DIM).center()));
        b.add(cap, BorderLayout.SOUTH);
        b.setToolTipText(Ui.s(it, "name"));
        wire(b, it);
        return b;
    }

    private JComponent listRow(JsonObject it) {
        Kit.Box r = new Kit.Box(Kit.ITEM, 10).border(Kit.LINE).hover(Kit.ITEM_HOVER);
        r.pad(8, 12, 8, 12);
        r.setLayout(new BorderLayout(Kit.px(12), 0));
        r.add(Kit.text(icon(it), 0, 22, Color.WHITE), BorderLayout.WEST);
        JPanel info = Kit.col();
        info.add(Kit.full(Kit.text(Ui.s(it, "name"), 1, 14, Color.WHITE)));
        // Uses updated_at, falling back to created_at when it is absent.
        String meta = (isFolder(it) ? "Folder" : Kit.size(Ui.n(it, "file_size"))) + " · "
            + Kit.shortDate(Ui.s(it, "updated_at", Ui.s(it, "created_at")));
        if (!"mine".equals(scope) && !"photos".equals(scope)) meta += " · " + Ui.s(it, "owner_name");
        // The containing folder is shown only while searching, because results can come from
        // anywhere in the tree.
        if (!Ui.s(it, "parent_folder_name").isEmpty() && !search.getText().trim().isEmpty())
            meta += " · in " + Ui.s(it, "parent_folder_name");
        info.add(Kit.full(Kit.text(meta, 0, 12, Kit.DIM)));
        r.add(info, BorderLayout.CENTER);
        String vis = Ui.s(it, "visibility");
        // private or missing visibility gets no badge; any value other than public or friends gets
        // the 🤝 badge.
        if (!vis.isEmpty() && !"private".equals(vis))
            r.add(Kit.text("public".equals(vis) ? "🌐" : "friends".equals(vis) ? "👥" : "🤝", 0, 14, Color.WHITE), BorderLayout.EAST);
        wire(r, it);
        return r;
    }

    /**
     * Right-click opens the context menu. A folder opens on a single left click, while a file
     * needs a double click, because the click count must reach 2 for files.
     */
    private void wire(Kit.Box b, JsonObject it) {
        b.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) { menu(e, it); return; }
                if (e.getClickCount() >= (isFolder(it) ? 1 : 2) && SwingUtilities.isLeftMouseButton(e))
                    open(it);
            }
        });
    }

    /**
     * In mine and photos every listed item counts as the user's; in other scopes owner_id must
     * match cloud.userId().
     */
    private boolean mine(JsonObject it) { return "mine".equals(scope) || "photos".equals(scope) || Ui.n(it, "owner_id") == cloud.userId(); }

    /**
     * Anyone can open or download an item; rename, move and delete are added only for owned items,
     * and sharing, visibility and link copying only for owned files.
     */
    private void menu(MouseEvent e, JsonObject it) {
        JPopupMenu m = new JPopupMenu();
        add(m, isFolder(it) ? "Open folder" : "Open", () -> open(it));
        if (!isFolder(it)) add(m, "Download…", () -> download(it));
        if (mine(it)) {
            m.addSeparator();
            add(m, "Rename…", () -> rename(it));
            add(m, "Move to…", () -> move(it));
            if (!isFolder(it)) {
                add(m, "Share with someone…", () -> share(it));
                add(m, "Who can see it…", () -> visibility(it));
                add(m, "Copy link", () -> {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new StringSelection(cloud.base() + "/?action=files_download&file_id=" + Ui.s(it, "id")), null);
                    Ui.toast("Link copied", true);
                });
            }
            m.addSeparator();
            add(m, "Delete", () -> delete(it));
        }
        m.show(e.getComponent(), e.getX(), e.getY());
    }

    private static void add(JPopupMenu m, String label, Runnable r) {
        JMenuItem i = new JMenuItem(label);
        i.addActionListener(x -> r.run());
        m.add(i);
    }

    /**
     * Opening a folder always switches to the mine scope and appends it to the trail. Clearing the
     * search may also queue a debounced load next to the direct one, and loadSeq keeps only the
     * newest answer. Files are handed to Transfers.openCopy, with "file" as the fallback name.
     */
    private void open(JsonObject it) {
        if (isFolder(it)) {
            parentId = Ui.n(it, "id");
            // A search result may live anywhere in the tree, so it starts a fresh trail.
            if (!search.getText().trim().isEmpty()) path.clear();
            path.add(new Object[] { parentId, Ui.s(it, "name") });
            if (!"mine".equals(scope)) scope = "mine";
            search.setText("");
            drawScopes();
            load();
            return;
        }
        Transfers.openCopy(cloud, "?action=files_download&file_id=" + Ui.s(it, "id"), Ui.s(it, "name", "file"));
    }

    private void download(JsonObject it) {
        // Asks Transfers.saveAs, anchored on the root panel, to store the file under its name, or
        // "file" if it has none.
        Transfers.saveAs(root, cloud, "?action=files_download&file_id=" + Ui.s(it, "id"), Ui.s(it, "name", "file"));
    }

    // ---- upload (picker or drop, one request per file, size cap) -------------------------------

    private void pickUpload() {
        // A null or empty selection means the picker was cancelled, so nothing is uploaded.
        File[] fs = Kit.pickFiles(root, true);
        if (fs != null && fs.length > 0) upload(Arrays.asList(fs));
    }

    /**
     * From shared, friends or public, uploads go to the top of My Files, so the view switches
     * there first; mine and photos keep the current folder.
     */
    private void upload(List<File> files) {
        if (!"mine".equals(scope) && !"photos".equals(scope)) {
            scope = "mine"; parentId = null; path.clear(); drawScopes();
        }
        List<File> ok = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (File f : files) {
            // Directories and files over the cap are skipped with a reason, and the rest still
            // upload.
            if (f.isDirectory()) { skipped.add(f.getName() + " (folder)"); continue; }
            if (f.length() > MAX_UPLOAD) { skipped.add(f.getName() + " (max 25 MB)"); continue; }
            ok.add(f);
        }
        if (!skipped.isEmpty()) Ui.toast("Skipped: " + String.join(", ", skipped));
        if (ok.isEmpty()) return;
        // The destination label is the last crumb's name, or My Files at the top level.
        String where = path.isEmpty() ? "My Files" : (String) path.get(path.size() - 1)[1];
        Ui.toast("📤 Uploading " + ok.size() + " file" + (ok.size() == 1 ? "" : "s") + " to " + where + "…", true);
        // Each response bumps exactly one counter, so finishUpload runs once, when the two add up
        // to the number sent. With 3 files, 2 succeeding and 1 failing, it runs after the third
        // reply and reports 2/3.
        int[] done = { 0, 0 }; // {succeeded, failed}
        for (File f : ok) {
            Map<String, String> fields = new LinkedHashMap<>();
            // parentId is read while the requests are built, so navigating during the upload does
            // not change where the files go.
            if (parentId != null) fields.put("parent_id", Long.toString(parentId));
            Ui.async(cloud.siteUpload("files_upload", fields, "file", List.of(f)), x -> {
                done[0]++;
                if (done[0] + done[1] == ok.size()) finishUpload(done, ok.size(), where);
            }, err -> {
                done[1]++;
                Ui.toast(f.getName() + ": " + err);
                if (done[0] + done[1] == ok.size()) finishUpload(done, ok.size(), where);
            });
        }
    }

    /**
     * If every file failed, no summary toast appears because each failure was already reported;
     * the list and quota are refreshed either way.
     */
    private void finishUpload(int[] done, int total, String where) {
        if (done[0] > 0) Ui.toast("✓ Uploaded " + done[0] + "/" + total + " to " + where, true);
        load(); quota();
    }

    /**
     * Folders are created only under My Files, so any other scope, photos included, first jumps to
     * its top level.
     */
    private void newFolder() {
        if (!"mine".equals(scope)) { scope = "mine"; parentId = null; path.clear(); drawScopes(); }
        String n = Kit.prompt(root, "New folder", "Folder name", "", "Create");
        if (n == null || n.trim().isEmpty()) return;
        Map<String, String> f = new LinkedHashMap<>();
        f.put("name", n.trim());
        if (parentId != null) f.put("parent_id", Long.toString(parentId));
        Ui.async(cloud.sitePost("files_create_folder", f), x -> { Ui.toast("Folder created", true); load(); }, Ui::toast);
    }

    private void rename(JsonObject it) {
        String n = Kit.prompt(root, "Rename", "New name", Ui.s(it, "name"), "Rename");
        // Cancelling, entering a blank name or leaving the name unchanged sends nothing.
        if (n == null || n.trim().isEmpty() || n.equals(Ui.s(it, "name"))) return;
        Ui.async(cloud.sitePost("files_rename", Map.of("file_id", Ui.s(it, "id"), "name", n.trim())),
            x -> { Ui.toast("Renamed", true); load(); }, Ui::toast);
    }

    private void move(JsonObject it) {
        // Move targets come from a list request sent with only scope=mine. Index 0 stands for the
        // top level with an empty id, and the item itself is never offered as its own target.
        Ui.async(cloud.siteRaw("files_list", Map.of("scope", "mine")), d -> {
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            names.add("📁 My Files (top level)"); ids.add("");
            for (JsonElement e : Ui.a(d, "items")) {
                JsonObject f = Ui.o(e);
                if (isFolder(f) && Ui.n(f, "id") != Ui.n(it, "id")) {
                    names.add("📁 " + Ui.s(f, "name")); ids.add(Ui.s(f, "id"));
                }
            }
            // Inside a folder, its subfolders from the cached view are added too, marked "(here)"
            // and skipped if their id is already listed; names and ids stay parallel so the chosen
            // index maps to an id.
            if (parentId != null) {
                for (JsonElement e : all) {
                    JsonObject f = Ui.o(e);
                    if (isFolder(f) && Ui.n(f, "id") != Ui.n(it, "id") && !ids.contains(Ui.s(f, "id"))) {
                        names.add("📁 " + Ui.s(f, "name") + " (here)"); ids.add(Ui.s(f, "id"));
                    }
                }
            }
            JComboBox<String> box = new JComboBox<>(names.toArray(new String[0]));
            JPanel p = Kit.col();
            p.add(Kit.labelled("Move “" + Ui.s(it, "name") + "” to", box));
            if (!Kit.modal(root, "Move", p, "Move", false, null)) return;
            // An empty target_parent_id is sent for the top-level choice.
            Ui.async(cloud.sitePost("files_move",
                    Map.of("item_id", Ui.s(it, "id"), "target_parent_id", ids.get(box.getSelectedIndex()))),
                x -> { Ui.toast("Moved", true); load(); }, Ui::toast);
        }, Ui::toast);
    }

    private void share(JsonObject it) {
        Kit.Field who = Kit.field("Username");
        JComboBox<String> perm = new JComboBox<>(new String[] { "Can view", "Can edit" });
        JPanel p = Kit.col();
        p.add(Kit.labelled("Share with", who));
        p.add(Kit.labelled("Permission", perm));
        if (!Kit.modal(root, "Share “" + Ui.s(it, "name") + "”", p, "Share", false, null)) return;
        // A confirmed dialog with a blank username sends nothing; the typed text is sent as
        // user_id.
        if (who.getText().trim().isEmpty()) return;
        Ui.async(cloud.sitePost("files_share",
                Map.of("file_id", Ui.s(it, "id"), "user_id", who.getText().trim(),
                    "permission", perm.getSelectedIndex() == 1 ? "edit" : "view")),
            x -> Ui.toast("Shared with " + who.getText().trim(), true), Ui::toast);
    }

    private void visibility(JsonObject it) {
        // vals and labels are parallel; an unknown or missing visibility gives index -1, which
        // Math.max turns into "Only me".
        String[] vals = { "private", "friends", "shared", "public" };
        String[] labels = { "🔒 Only me", "👥 My friends", "🤝 People I share it with", "🌐 Everyone (public)" };
        JComboBox<String> box = new JComboBox<>(labels);
        int cur = Arrays.asList(vals).indexOf(Ui.s(it, "visibility", "private"));
        box.setSelectedIndex(Math.max(0, cur));
        JPanel p = Kit.col();
        p.add(Kit.labelled("Who can see “" + Ui.s(it, "name") + "”", box));
        if (!Kit.modal(root, "Visibility", p, "Save", false, null)) return;
        Ui.async(cloud.sitePost("files_update_visibility",
                Map.of("file_id", Ui.s(it, "id"), "visibility", vals[box.getSelectedIndex()])),
            x -> { Ui.toast("Saved", true); load(); }, Ui::toast);
    }

    /**
     * Deleting a folder warns that its contents go too; success refreshes both the list and the
     * quota.
     */
    private void delete(JsonObject it) {
        if (!Kit.confirm(root, "Delete", "Delete “" + Ui.s(it, "name") + "”" + (isFolder(it) ? " and everything in it" : "") + "?",
                "Delete", true)) return;
        Ui.async(cloud.sitePost("files_delete", Map.of("file_id", Ui.s(it, "id"))),
            x -> { Ui.toast("Deleted", true); load(); quota(); }, Ui::toast);
    }

    private void buyStorage() {
        String v = Kit.prompt(root, "💠 Buy Cloud Drive storage", "How many MB? (1 CloudBit per MB, yours for good)", "100", "Buy");
        if (v == null) return;
        int mb;
        // Everything except digits, points and minus signs is stripped, so "100 MB" gives 100 and
        // "1,000" gives 1000. Input with no digits, a fraction, or too large for an int, fails to
        // parse and gets the toast.
        try { mb = Integer.parseInt(v.replaceAll("[^0-9.-]", "")); } catch (Exception e) { Ui.toast("Enter a number of MB"); return; }
        // Zero and negative amounts, such as "-5", return without a message.
        if (mb < 1) return;
        // The amount goes as a JSON number; after the purchase, quota() refreshes the bar and
        // text.
        JsonObject o = new JsonObject(); o.addProperty("mb", mb);
        Ui.async(cloud.cbPost("drive_buy", o), x -> { Ui.toast("Added " + mb + " MB of storage", true); quota(); }, Ui::toast);
    }
}
