/*
 * Checks two uses of Rich text components without a display. A chat line's link is found by its
 * character position and clicked with a synthetic mouse event, and the click must report the URL
 * while the text keeps its emoji. A passive dimmed preview placed in a clickable card must leave
 * the card as the deepest component at the preview's centre.
 */
package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RichTextTest {
    static {
        // Set in the static initializer, before the tests build any Swing component, so they can
        // be created without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /** A chat message as Pages.Messages shows it: the emoji stays and the URL opens on a click. */
    @Test
    void chatLineKeepsEmojiAndLink() throws Exception {
        String msg = "gg 🎮🇩🇪 join https://mycloud.example/realms/7.";
        List<String> opened = new ArrayList<>();
        Rich.Text body = Rich.text(msg).onLink(opened::add);
        // A width of 400 with an unbounded height first, so the preferred height is computed at
        // that wrapping width; then the component is given that height. modelToView2D needs the
        // text laid out.
        body.setSize(new Dimension(400, Short.MAX_VALUE));
        body.setSize(new Dimension(400, body.getUI().getPreferredSize(body).height));

        // "realms" lies inside the URL, so its glyph box falls on the link.
        Rectangle2D r = body.modelToView2D(msg.indexOf("realms"));
        body.dispatchEvent(new MouseEvent(body, MouseEvent.MOUSE_CLICKED, 0, 0,
                (int) r.getCenterX(), (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1));

        // The sentence's trailing "." is not part of the URL that is reported.
        assertEquals(List.of("https://mycloud.example/realms/7"), opened);
        // The displayed text is the message unchanged, emoji included.
        assertEquals(msg, body.getText());
    }

    /** Rows in the mail, chat and realm lists: a click on their passive text lands on the card. */
    @Test
    void passiveTextLeavesTheClickToItsCard() {
        JPanel card = new Ui.Card();
        card.setLayout(new BorderLayout());
        Ui.clickable(card, () -> {});
        Rich.Text preview = Rich.dim("see you at 8 🍕").max(48).passive();
        card.add(preview);
        card.setSize(300, 80);
        card.doLayout();

        assertTrue(preview.getWidth() > 0);
        // The preview's centre must resolve to the card rather than to the preview, which is what
        // passive() is tested to give.
        assertSame(card, SwingUtilities.getDeepestComponentAt(card,
                preview.getX() + preview.getWidth() / 2, preview.getY() + preview.getHeight() / 2));
    }
}
