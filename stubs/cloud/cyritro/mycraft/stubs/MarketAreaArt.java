/*
 * Stand-in for the CloudLife web site, NOT part of the product: the pictures of its official market
 * items (skins and blocks), drawn with java.awt into data:image/png;base64 URLs.
 */
package cloud.cyritro.mycraft.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

final class MarketAreaArt {
    private MarketAreaArt() {
    }

    static String dataUrl(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 64×64 skin in the standard layout: every face of head, body, arms and legs painted. */
    static String skin(Color hair, Color skin, Color shirt, Color pants, Color shoes) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        box(g, 0, 0, 8, 8, 8, skin);            // head
        g.setColor(hair);
        g.fillRect(8, 0, 8, 8);                 // top of the head
        g.fillRect(0, 8, 32, 2);                // hairline all round
        g.fillRect(24, 8, 8, 8);                // back of the head
        g.setColor(Color.WHITE);
        g.fillRect(9, 12, 2, 1);                // eyes
        g.fillRect(13, 12, 2, 1);
        g.setColor(new Color(0x1e1b4b));
        g.fillRect(10, 12, 1, 1);
        g.fillRect(13, 12, 1, 1);
        g.setColor(skin.darker());
        g.fillRect(11, 14, 2, 1);               // mouth
        box(g, 16, 16, 8, 12, 4, shirt);        // body
        box(g, 40, 16, 4, 12, 4, shirt);        // right arm
        box(g, 32, 48, 4, 12, 4, shirt);        // left arm
        g.setColor(skin);
        g.fillRect(40, 28, 16, 4);              // hands
        g.fillRect(32, 60, 16, 4);
        g.fillRect(48, 16, 4, 4);
        g.fillRect(40, 48, 4, 4);
        box(g, 0, 16, 4, 12, 4, pants);         // right leg
        box(g, 16, 48, 4, 12, 4, pants);        // left leg
        g.setColor(shoes);
        g.fillRect(0, 29, 16, 3);
        g.fillRect(16, 61, 16, 3);
        g.dispose();
        return dataUrl(img);
    }

    /** Paints the net of a w×h×d cuboid whose texture starts at (u, v): top and bottom, then the four sides. */
    private static void box(Graphics2D g, int u, int v, int w, int h, int d, Color c) {
        g.setColor(c);
        g.fillRect(u + d, v, 2 * w, d);
        g.fillRect(u, v + d, 2 * (w + d), h);
    }

    /** A 16×16 block face: a base colour with speckles, optional brick mortar, and an alpha for glass. */
    static String face(Color base, long seed, boolean bricks, int alpha) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Random rnd = new Random(seed);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                float k = 0.85f + rnd.nextFloat() * 0.3f;
                Color c = new Color(Math.min(255, (int) (base.getRed() * k)), Math.min(255, (int) (base.getGreen() * k)),
                        Math.min(255, (int) (base.getBlue() * k)), alpha);
                if (bricks && (y % 4 == 3 || x == ((y / 4) % 2 == 0 ? 0 : 8))) c = new Color(0x2a2a3a);
                if (alpha < 255 && (x == 0 || y == 0 || x == 15 || y == 15)) c = new Color(255, 255, 255, 220);
                img.setRGB(x, y, c.getRGB());
            }
        }
        return dataUrl(img);
    }
}
