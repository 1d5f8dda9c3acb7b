/*
 * Lets the user paint a skin picture, or a block's side and top pictures, on an enlarged pixel
 * grid, shows a market thumbnail beside it and publishes the result as a market item. The mode is
 * fixed at construction by the page id. fresh(), load() and Grid edits change or replace the
 * images, and refresh() then hands the current face to the grid and rebuilds the preview from
 * item(), which encodes each image as a PNG data URL. publish() sends that same item with a name,
 * price and status, and uses editId to choose between create and update. Grid holds the very image
 * object the page keeps, so its pixel writes land in the page's fields.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Skin Studio and Block Studio: paint a 64x64 skin (the layout MarketPage.Thumb draws) or a
 * block's top and side textures pixel by pixel, preview it, and publish it to the Cloud Market.
 */
final class StudioPage implements LauncherFrame.Page {
    /**
     * Edge length of each block face; copy() scales any decoded face to this size.
     */
    private static final int BLOCK_SIZE = 16;

    private final LauncherFrame frame;
    /**
     * True only for the id "block-studio"; every other id opens the skin studio.
     */
    private final boolean block;
    private final JPanel root = Pages.page();
    private final JTextField name = new JTextField(18);
    private final JTextField price = new JTextField("0", 6);
    private final JLabel status = Ui.dim(" ");
    private final JPanel preview = new JPanel(new BorderLayout());
    private final Grid grid = new Grid();
    private final JButton swatch = Ui.button("Colour", null);
    /** The skin, or the block's side; the block's top is kept apart. */
    private BufferedImage skin, side, top;
    /** The block's Top toggle is selected, so the grid paints the top. */
    private boolean onTop;
    /**
     * The paint colour. Picking from the chooser or by right click also sets the swatch background
     * to it.
     */
    private Color color = new Color(0x3B82F6);
    /** Id of the user's own item being edited; 0 publishes a new item (or a remix). */
    private long editId;

    StudioPage(LauncherFrame frame, String id) {
        this.frame = frame;
        this.block = "block-studio".equals(id);
        // Runs before the widgets are built so the grid and preview have images when refresh()
        // runs at the end of the constructor.
        fresh();

        JPanel hd = new JPanel(new Ui.HeaderLayout());
        hd.setOpaque(false);
        hd.add(Ui.title(block ? "Block Studio" : "Skin Studio"), BorderLayout.WEST);
        hd.add(Ui.row(Ui.button("New", () -> {
            fresh();
            name.setText("");
            price.setText("0");
            status.setText(" ");
            refresh();
        }), Ui.button("Cloud Market", () -> frame.show("cloud-market"))), BorderLayout.EAST);

        swatch.setBackground(color);
        swatch.addActionListener(e -> {
            Color c = JColorChooser.showDialog(root, "Colour", color);
            // A null result means the chooser was cancelled, and the colour stays as it was.
            if (c != null) swatch.setBackground(color = c);
        });
        JPanel tools = Ui.row(swatch);
        if (block) {
            JToggleButton sideB = new JToggleButton("Side", true);
            JToggleButton topB = new JToggleButton("Top");
            ButtonGroup g = new ButtonGroup();
            g.add(sideB);
            g.add(topB);
            // The toggles only swap the grid's image; the preview already shows both faces.
            sideB.addActionListener(e -> { onTop = false; grid.show(side); });
            topB.addActionListener(e -> { onTop = true; grid.show(top); });
            tools.add(sideB);
            tools.add(topB);
        }
        tools.add(new JLabel("Right click picks a colour"));

        // From here to the end of the constructor, top names this panel rather than the block's
        // top image.
        JPanel top = Ui.column();
        top.add(Pages.left(hd));
        top.add(Ui.gap(10));
        top.add(Pages.left(tools));
        top.add(Ui.gap(10));
        root.add(top, BorderLayout.NORTH);

        JPanel centre = new JPanel(new BorderLayout(18, 0));
        centre.setOpaque(false);
        centre.add(grid, BorderLayout.CENTER);
        preview.setOpaque(false);
        // Scaled design size; at a 150% UI scale this is 270 by 300.
        preview.setPreferredSize(new Dimension(Ui.px(180), Ui.px(200)));
        centre.add(preview, BorderLayout.EAST);
        root.add(centre, BorderLayout.CENTER);

        root.add(Ui.row(new JLabel("Name"), name, new JLabel("Price (CB)"), price,
                Ui.primary("Publish", this::publish), status), BorderLayout.SOUTH);
        refresh();
    }

    @Override
    public JComponent view() {
        return root;
    }

    /** Open an item for Edit (the user's own) or Remix (someone else's): its pixels, name and price. */
    void load(JsonObject item) {
        JsonObject d = Ui.o(item.get("data"));
        boolean mine = Ui.b(item, "mine");
        // Runs first so copy() has blanks of the right size and editId starts from 0.
        fresh();
        // A remix gets no id, so publishing creates a new item instead of updating someone else's.
        editId = mine ? Ui.n(item, "id") : 0;
        name.setText(mine ? Ui.s(item, "name") : Ui.s(item, "name") + " remix");
        price.setText(Long.toString(mine ? Ui.n(item, "price") : 0));
        if (block) {
            // When decode yields null, copy() keeps the blank face from fresh().
            side = copy(MarketPage.decode(Ui.s(d, "side")), side);
            top = copy(MarketPage.decode(Ui.s(d, "top")), top);
        } else {
            skin = copy(MarketPage.decode(Ui.s(d, "skin")), skin);
        }
        status.setText(mine ? "Editing your item" : "Remixing " + Ui.s(item, "creator", "an item"));
        refresh();
    }

    /** Deep link {@code ?id=N}: open that market item (MarketApp's "Open in studio"). */
    void open(String deep) {
        // Takes the first id parameter after ? or &; for example "?tab=x&id=42" gives 42. Without
        // a match nothing happens.
        Matcher m = Pattern.compile("[?&]id=(\\d+)").matcher(deep);
        // Ui.async delivers the reply on the Swing thread, so load() can touch widgets. A failed
        // call becomes a toast.
        if (m.find()) Ui.async(frame.cloud.cb("market_item", Map.of("id", m.group(1))),
                d -> load(Ui.o(d.get("item"))));
    }

    /** A blank canvas: a plain figure for a skin, a grey stone for a block. */
    private void fresh() {
        // A blank canvas is always published as a new item.
        editId = 0;
        if (block) {
            side = fill(BLOCK_SIZE, new Color(0x8A8F98));
            top = fill(BLOCK_SIZE, new Color(0x9CA3AF));
        } else {
            // ARGB pixels start fully transparent, so only the rectangles painted below are
            // visible.
            skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = skin.createGraphics();
            g.setColor(new Color(0xE0AC69));
            g.fillRect(0, 0, 32, 16);   // head
            g.fillRect(40, 16, 16, 16); // right arm
            g.fillRect(32, 48, 16, 16); // left arm
            g.setColor(new Color(0x2563EB));
            g.fillRect(16, 16, 24, 16); // body
            g.setColor(new Color(0x1F2937));
            g.fillRect(0, 16, 16, 16);  // right leg
            g.fillRect(16, 48, 16, 16); // left leg
            g.dispose();
        }
    }

    private void refresh() {
        // In block mode, onTop chooses which face the grid edits.
        grid.show(block ? (onTop ? top : side) : skin);
        preview.removeAll();
        // Every call re-encodes all images through item(), and Grid calls this once per painted
        // pixel.
        preview.add(new MarketPage.Thumb(item()), BorderLayout.CENTER);
        preview.revalidate();
        preview.repaint();
    }

    /** The item as the market stores it: kind and its pictures as data: URLs. */
    private JsonObject item() {
        JsonObject data = new JsonObject();
        if (block) {
            data.addProperty("top", dataUrl(top));
            data.addProperty("side", dataUrl(side));
        } else {
            data.addProperty("skin", dataUrl(skin));
        }
        JsonObject it = new JsonObject();
        it.addProperty("kind", block ? "block" : "skin");
        it.add("data", data);
        return it;
    }

    private void publish() {
        // The name check comes before the price check.
        if (name.getText().isBlank()) {
            Ui.toast("Give it a name first");
            return;
        }
        long p;
        try {
            // The input is trimmed first, so " 10 " parses as 10. Input such as "1.5" or an empty
            // field shows a toast and stops the publish.
            p = Long.parseLong(price.getText().trim());
        } catch (NumberFormatException e) {
            Ui.toast("The price is a whole number of CloudBits");
            return;
        }
        JsonObject b = item();
        // The id is sent only with an update.
        if (editId > 0) b.addProperty("id", editId);
        b.addProperty("name", name.getText().trim());
        b.addProperty("price", p);
        b.addProperty("status", "listed");
        Ui.async(frame.cloud.cbPost(editId > 0 ? "market_update" : "market_create", b), r -> {
            // Stores the id of the first created item so the next Publish updates it. If the reply
            // has no id, Ui.n gives 0 and the next Publish creates a new item again.
            if (editId == 0) editId = Ui.n(Ui.o(r.get("item")), "id");
            status.setText("Published");
            Ui.toast("Published " + name.getText().trim() + " to the Cloud Market", true);
            // The balance is reloaded after a successful publish.
            frame.refreshBalance();
        });
    }

    private static BufferedImage fill(int size, Color c) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return img;
    }

    /** Draws a decoded picture onto the blank canvas of the same size; the blank stays when there is none. */
    private static BufferedImage copy(BufferedImage from, BufferedImage blank) {
        if (from == null) return blank;
        // The result always has the blank's size, so a 32x32 picture is drawn scaled into a 16x16
        // face.
        BufferedImage img = new BufferedImage(blank.getWidth(), blank.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(from, 0, 0, blank.getWidth(), blank.getHeight(), null);
        g.dispose();
        return img;
    }

    private static String dataUrl(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            // The PNG bytes are Base64-encoded behind a data URL prefix, which is the form item()
            // stores.
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            // Wraps the checked exception so callers of item() need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** The pixel grid: left click or drag paints with the colour, right click picks a pixel's colour. */
    private final class Grid extends JComponent {
        /**
         * The same object as the page's skin, side or top field, so edits here change that image.
         */
        private BufferedImage img;

        Grid() {
            MouseAdapter m = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    paintAt(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    paintAt(e);
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
            setPreferredSize(new Dimension(Ui.px(384), Ui.px(384)));
        }

        void show(BufferedImage img) {
            this.img = img;
            repaint();
        }

        private int cell() {
            // Largest whole cell that fits the shorter side, and never less than 1. A 384 by 384
            // grid gives 6 for a 64-wide skin and 24 for a 16-wide face. Only the image width is
            // used, since both image kinds are square.
            return Math.max(1, Math.min(getWidth(), getHeight()) / img.getWidth());
        }

        private void paintAt(MouseEvent e) {
            int x = e.getX() / cell(), y = e.getY() / cell();
            // Drops presses and drags outside the image, including the empty margin when the
            // component is not square.
            if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) return;
            if (SwingUtilities.isRightMouseButton(e)) {
                // The true argument keeps alpha, so picking a transparent pixel gives a
                // transparent colour.
                swatch.setBackground(color = new Color(img.getRGB(x, y), true));
                return;
            }
            // setRGB writes the value without blending, so painting with a transparent colour
            // erases the pixel.
            img.setRGB(x, y, color.getRGB());
            // Repaints the grid and rebuilds the preview to include this pixel.
            refresh();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            // w and h are the image size in screen pixels at the current cell size.
            int c = cell(), w = img.getWidth() * c, h = img.getHeight() * c;
            // A checkerboard shows through transparent pixels.
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    // Cells alternate shade when x plus y changes parity.
                    g.setColor((x + y) % 2 == 0 ? new Color(0x1E1E3A) : new Color(0x16162E));
                    g.fillRect(x * c, y * c, c, c);
                }
            }
            g.drawImage(img, 0, 0, w, h, null);
            g.setColor(Ui.LINE);
            // Cell lines are drawn only at 4 pixels or more, so they do not hide small cells.
            if (c >= 4) {
                for (int i = 0; i <= img.getWidth(); i++) g.drawLine(i * c, 0, i * c, h);
                for (int i = 0; i <= img.getHeight(); i++) g.drawLine(0, i * c, w, i * c);
            }
            // Disposes only the copy made by create(); the graphics object Swing passed in stays
            // usable.
            g.dispose();
        }
    }
}
