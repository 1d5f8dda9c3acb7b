package cloud.cyritro.mycraft.launcher;

import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * A cloud app rendered natively by the launcher. {@link #create} maps an
 * app id to its implementation; ids without an implementation yield
 * {@code null}.
 */
public interface CloudApp
{
    /** The component to place on a page. */
    JComponent view();

    /** The page containing this app became visible. */
    default void shown()
    {
    }

    /** The page became hidden. */
    default void hidden()
    {
    }

    /** Open a specific sub-view of the app. */
    default void open(String sub)
    {
    }

    /** Force a fresh load. */
    default void reload()
    {
    }

    /** Release the app permanently; by default the same as {@link #hidden()}. */
    default void dispose()
    {
        // Apps with no separate teardown get the same cleanup as leaving the page.
        hidden();
    }

    /**
     * The app registry: id -> the native app for it, or {@code null} when
     * the launcher ships no implementation for that id.
     */
    static CloudApp create(String id, Cloud cloud, Consumer<String> openWeb)
    {
        // Ids match exactly and case-sensitively; a null id throws from the String switch.
        switch (id)
        {
            case "mail": return new MailApp(cloud, openWeb);
            case "chat": return new ChatApp(cloud, openWeb);
            case "phone": return new PhoneApp(cloud, openWeb);
            case "market": return new MarketApp(cloud, openWeb);
            case "drive": return new DriveApp(cloud, openWeb);
            case "desktop": return new DesktopApp(cloud, openWeb);
            default: return null; // no native implementation
        }
    }

    /** A {@link LauncherFrame.Page} hosting one native app, keyed by id. */
    final class Tab implements LauncherFrame.Page
    {
        final String id;
        final CloudApp app;
        private final Cloud cloud;
        private final Consumer<String> openWeb;
        private boolean preloaded;

        public Tab(String id, Cloud cloud, Consumer<String> openWeb)
        {
            this.id = id;
            this.cloud = cloud;
            this.openWeb = openWeb;
            // Every Page method below forwards to app without a null check, so a Tab is only
            // usable for ids that create() maps to an app.
            this.app = CloudApp.create(id, cloud, openWeb);
        }

        public JComponent view()
        {
            return app.view();
        }

        public void shown()
        {
            app.shown();
        }

        public void hidden()
        {
            app.hidden();
        }

        // Load the app once before its first visit; later calls do nothing.
        public void preload()
        {
            if (preloaded)
            {
                return;
            }
            // Set before reload(), so a reload that throws or re-enters preload() is not retried.
            preloaded = true;
            app.reload();
        }

        // A fresh, independent instance for a popped-out tab.
        public LauncherFrame.Page popCopy()
        {
            // Goes through create() again, so the copy gets its own app state and its own preload
            // flag instead of sharing this one.
            return new Tab(id, cloud, openWeb);
        }

        public void disposePage()
        {
            app.dispose();
        }

        public void open(String sub)
        {
            app.open(sub);
        }
    }
}
