package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.stubs.DriveArea;
import cloud.cyritro.mycraft.stubs.StandInSite;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The self-update manifest as Updater reads it from the stand-in site. */
class UpdaterSiteTest {

    /** No update by default (an empty md5, which Updater.check reads as up to date); a published jar is announced with
     *  the MD5 its download verifies against, as Updater.apply checks it. */
    @Test
    void manifestReportsUpToDateThenUpdate() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("updater-home").toString());
        StandInSite site = StandInSite.start(0);
        try {
            Config c = new Config();
            c.server = site.base();
            Cloud cloud = new Cloud(c);
            assertTrue(Updater.manifest(cloud).md5.isEmpty());

            byte[] jar = "PK not really a jar".getBytes();
            DriveArea.publishLauncher(site, "2.15.0", jar);
            Updater.Manifest m = Updater.manifest(cloud);

            assertEquals("2.15.0", m.version);
            assertEquals(Updater.md5(jar), m.md5);
            assertEquals(m.md5, Updater.md5(cloud.download(cloud.url("install/" + m.jar + "?v=" + m.md5))));
        } finally {
            site.stop();
        }
    }
}
