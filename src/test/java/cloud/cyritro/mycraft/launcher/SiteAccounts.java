package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.stubs.StandInSite;

import java.util.concurrent.TimeUnit;

/** Test helper: a new account on the stand-in site, signed in through the launcher's own Cloud. */
final class SiteAccounts {
    private SiteAccounts() {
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
