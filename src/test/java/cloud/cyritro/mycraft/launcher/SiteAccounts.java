package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.stubs.StandInSite;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the launcher tests against the stand-in site: each test class gets a home of its own and a site.
 * Helper: a new account on a site, signed in through the launcher's own Cloud.
 */
abstract class SiteAccounts {
    @TempDir
    static Path home;
    static StandInSite site;

    @BeforeAll
    static void startSite() throws Exception {
        System.setProperty("user.home", home.toString());
        site = StandInSite.start(0);
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    static Cloud signIn(String name) throws Exception {
        return signIn(site, name);
    }

    static Cloud signIn(StandInSite site, String name) throws Exception {
        site.createAccount(name, name + "@example.test", "password123");
        Config cfg = new Config();
        cfg.server = site.base();
        Cloud cloud = new Cloud(cfg);
        cloud.login(name, "password123").get(10, TimeUnit.SECONDS);
        return cloud;
    }
}
