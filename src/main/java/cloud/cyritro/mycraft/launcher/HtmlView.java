package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * Renders the cloud's HTML content: Chromium when the JCEF bundle is
 * installed and running, else a Swing JEditorPane.
 */
public final class HtmlView extends JPanel
{
    private CefWeb web;            // non-null when JCEF is live
    private JEditorPane fallback;  // non-null in fallback mode
    /**
     * Kept current even in fallback mode, so the switch to Chromium shows the latest content.
     */
    private String doc = page("", "");
    private String base = "";

    public HtmlView()
    {
        super(new BorderLayout());
        setOpaque(false);
        useFallback();
        if (CefWeb.installed())
        {
            // Swap to Chromium once it's ready; the fallback shows content
            // meanwhile and stays on any failure.
            CefWeb.ready.thenRun(() -> SwingUtilities.invokeLater(this::useChromium));
        }
    }

    private void useFallback()
    {
        fallback = new JEditorPane();
        fallback.setEditable(false);
        fallback.setContentType("text/html");
        fallback.setOpaque(false);
        fallback.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        fallback.setFont(Ui.font(Font.PLAIN, 14.0F));
        fallback.setForeground(Ui.TEXT);
        fallback.addHyperlinkListener(e ->
        {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
                CefWeb.linkHandler.accept(e.getURL().toString());
        });
        add(Ui.scroll(fallback), BorderLayout.CENTER);
    }

    private void useChromium()
    {
        // Runs at most once, and only while the Chromium runtime is still up.
        if (web != null || !CefWeb.running()) return;
        try
        {
            web = CefWeb.content(doc);
            java.awt.Component c = web.component();
            removeAll();
            add(c, BorderLayout.CENTER);
            revalidate();
            repaint();
            // From here on setHtml goes to Chromium only.
            fallback = null;
        }
        catch (Throwable t)
        {
            CefWeb failed = web;
            web = null; // stay on the fallback
            removeAll();
            add(Ui.scroll(fallback), BorderLayout.CENTER);
            revalidate();
            repaint();
            if (failed != null) failed.close();
        }
    }

    /** Set body html + base href (resolves relative URLs). */
    public void setHtml(String bodyHtml, String baseUrl)
    {
        base = baseUrl == null ? "" : baseUrl;
        doc = page(bodyHtml, base);
        if (web != null)
        {
            web.html(doc);
        }
        else if (fallback != null)
        {
            // The fallback gets only the stripped body: no base href, theme stylesheet or CSP.
            fallback.setText("<html><body style='font-family:sans-serif;color:#eef0ff'>"
                + stripForSwing(bodyHtml) + "</body></html>");
            fallback.setCaretPosition(0);
        }
    }

    /** Convenience: linkify a plain-text body, then render as html. */
    public void setText(String text, String baseUrl)
    {
        // Escaping comes before linkifying, so only the generated anchors are real tags; a URL
        // ends at whitespace or the next tag.
        String h = Ui.esc(text == null ? "" : text).replace("\n", "<br>");
        h = h.replaceAll("(https?://[^\\s<]+)", "<a href=\"$1\">$1</a>");
        setHtml(h, baseUrl);
    }

    /** Wrap a body fragment in a full themed document. The CSP blocks scripts. */
    static String page(String body, String base)
    {
        // The base target opens links without their own target in a new window. The CSP blocks
        // scripts independently of sanitize().
        return "<!doctype html><html><head><meta charset='utf-8'>"
            + "<meta http-equiv='Content-Security-Policy' content=\"script-src 'none'; object-src 'none'\">"
            + (base.isEmpty() ? "" : "<base href='" + Ui.esc(base) + "' target='_blank'>")
            // Font stack: Segoe UI first, then system UI fonts, then the
            // platforms' emoji fonts.
            + "<style>html,body{margin:0;background:#0b0b1e;color:#eef0ff;"
            + "font:15px/1.6 'Segoe UI',system-ui,-apple-system,Roboto,'Helvetica Neue',Arial,'Apple Color Emoji','Segoe UI Emoji','Noto Color Emoji',sans-serif;"
            + "-webkit-font-smoothing:antialiased}"
            + "body{padding:4px 6px 24px;word-wrap:break-word;overflow-wrap:anywhere}"
            + "a{color:#8bb4ff}img,video{max-width:100%;height:auto;border-radius:8px}"
            + "table{max-width:100%;border-collapse:collapse}td,th{padding:4px 6px}"
            + "blockquote{margin:8px 0;padding:6px 12px;border-left:3px solid #6366f1;background:rgba(255,255,255,.04);border-radius:6px}"
            + "pre,code{font-family:Consolas,'Cascadia Mono',monospace;background:rgba(255,255,255,.06);border-radius:6px;padding:2px 5px}"
            + "pre{padding:10px;overflow:auto}hr{border:0;border-top:1px solid #2d2d66}"
            + "::-webkit-scrollbar{width:10px}::-webkit-scrollbar-thumb{background:#2d2d66;border-radius:10px}"
            + "</style></head><body>" + sanitize(body) + "</body></html>";
    }

    /** Strip script/iframe/object/embed/form elements, on* handlers and
     *  javascript: URLs. */
    static String sanitize(String html)
    {
        if (html == null) return "";
        // Each pattern runs over the whole string in turn, case-insensitively; "javascript:" is
        // removed everywhere, including plain text. Example: <a onclick="x()"
        // href="javascript:y()"> becomes <a href="y()">.
        return html.replaceAll("(?is)<script.*?</script>", "")
            .replaceAll("(?is)<(iframe|object|embed|form)[^>]*>.*?</\\1>", "")
            .replaceAll("(?i)</?(iframe|object|embed|form)\\b[^>]*>", "")
            .replaceAll("(?i)\\son\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "")
            .replaceAll("(?i)javascript:", "");
    }

    // JEditorPane renders neither <style> blocks nor images well: drop them.
    private static String stripForSwing(String html)
    {
        return sanitize(html).replaceAll("(?is)<style.*?</style>", "")
            .replaceAll("(?i)<img[^>]*>", "[image]");
    }

    public void dispose()
    {
        // Only the Chromium view is closed; the fallback pane needs no release.
        if (web != null) web.close();
        web = null;
    }
}
