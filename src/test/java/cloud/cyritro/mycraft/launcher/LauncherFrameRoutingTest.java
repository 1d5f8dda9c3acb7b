package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The slugs LauncherMain, the apps and links hand to LauncherFrame.openPage land on the frame's own pages. */
class LauncherFrameRoutingTest {

    @Test
    void appAliasLandsOnTheAppPage() {
        // Notifier opens "im"; the chat page's id is "chat".
        assertEquals("chat", LauncherFrame.pageId("im"));
    }

    @Test
    void launcherAliasLandsOnItsPage() {
        assertEquals("cloud-market", LauncherFrame.pageId("cloudlife-store"));
    }

    @Test
    void ownServerPageLinkLandsOnItsPage() {
        // openLink strips the server base, leaving "?page=...".
        assertEquals("realms", LauncherFrame.pageId("?page=realm-manager&id=4"));
    }

    @Test
    void slugOfOnlySeparatorsGoesToTheDesktop() {
        // A site link with only a fragment leaves the slug "/#"; LauncherMain.openPage strips its
        // slash before asking NativeApp.
        assertEquals(NativeApp.DESKTOP, NativeApp.forSlug("#"));
        assertEquals(NativeApp.DESKTOP.id, LauncherFrame.pageId("/#"));
    }

    @Test
    void slugWithoutAPageGoesToTheWeb() {
        assertEquals("web", LauncherFrame.pageId("cloudbits"));
    }
}
