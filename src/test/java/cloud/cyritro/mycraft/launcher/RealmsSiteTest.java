/*
 * Drives the Realm Manager's requests through the launcher's Cloud against the site that
 * SiteAccounts starts once for the class. Each test signs in a new account with newUser, rents a
 * seven-day Starter realm by posting the realms page form with rent, then calls a realm endpoint
 * with cbPost. The result is read back through my_realms and balance. The asserted costs follow
 * from a Starter rate of 25 CloudBits a day and a Standard rate of 50.
 */
package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.stubs.StandInSite;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import static cloud.cyritro.mycraft.launcher.MarketSiteTest.balance;
import static cloud.cyritro.mycraft.launcher.MarketSiteTest.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Realm Manager's requests (RealmsPage) against the stand-in site; realms are made on its realms web page. */
class RealmsSiteTest extends SiteAccounts {
    /**
     * Shared by all tests in the class. The site lives for the whole class, so every account name
     * must differ between tests.
     */
    static int users;

    static Cloud newUser() throws Exception {
        return signIn("realmer" + (++users));
    }

    /** Rents a Starter realm for 7 days with the realms page's form, as a browser posts it; answers its my_realms entry. */
    static JsonObject rent(Cloud c, String name) throws Exception {
        // The password is the one SiteAccounts.signIn gives every account it creates.
        String form = "action=realm_create&username=" + c.username() + "&password=password123&name=" + name
                + "&tier=starter&ownership=rental&days=7";
        // The page's response is ignored; whether the realm exists is judged only by what
        // my_realms lists afterwards.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(site.base() + "index.php"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Matches by name and returns null when no realm has it, so a failed creation shows up as
        // a NullPointerException in the caller's first read.
        for (var e : c.cb("my_realms").get().getAsJsonArray("realms")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Adds realm_id, taken from the rented realm's id, to the parsed JSON; every realm endpoint
     * called here is given it this way.
     */
    static JsonObject body(JsonObject realm, String json) {
        JsonObject b = obj(json);
        b.addProperty("realm_id", realm.get("id").getAsLong());
        return b;
    }

    @Test
    void aRealmCreatedOnTheRealmsPageIsListedByMyRealms() throws Exception {
        Cloud c = newUser();
        JsonObject r = rent(c, "Skyhold");
        assertEquals("owner", r.get("role").getAsString());
        assertEquals("active", r.get("status").getAsString());
        assertEquals("starter", r.get("tier").getAsString());
        // Seven days at 25 CloudBits is 175 taken from the starting balance.
        assertEquals(StandInSite.START_BALANCE - 7 * 25, balance(c));
    }

    @Test
    void addingDaysCostsCloudBitsAndExtendsTheRental() throws Exception {
        Cloud c = newUser();
        JsonObject r = rent(c, "Dunes");
        long before = balance(c);
        c.cbPost("realm_add_days", body(r, "{\"days\":10}")).get();
        assertEquals(before - 10 * 25, balance(c));
        // Each new user owns a single realm, so index 0 is the one rented here.
        long left = c.cb("my_realms").get().getAsJsonArray("realms").get(0).getAsJsonObject().get("seconds_left").getAsLong();
        // Seven days rented plus ten added is 17 days; the bound of 16 days leaves room for the
        // time that has passed since renting.
        assertTrue(left > 16 * 86400);
    }

    @Test
    void daysTheBalanceCannotCoverAreRefused() throws Exception {
        Cloud c = newUser();
        JsonObject r = rent(c, "Pricey");
        long before = balance(c);
        // cbPost's future fails with an ExecutionException whose cause carries the site's refusal
        // message. The test relies on 365 days at 25 CloudBits each costing more than the balance
        // left after renting.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> c.cbPost("realm_add_days", body(r, "{\"days\":365}")).get());
        assertEquals("Not enough CloudBits", e.getCause().getMessage());
        // An unchanged balance shows that the refused request charged nothing.
        assertEquals(before, balance(c));
    }

    @Test
    void upgradingChargesTheDifferenceForTheDaysLeft() throws Exception {
        Cloud c = newUser();
        JsonObject r = rent(c, "Growing");
        // A few seconds after renting seven days, the whole days left round down to 6. The charge
        // is therefore 6 × (50 − 25) = 150.
        long cost = c.cbPost("realm_upgrade", body(r, "{\"tier\":\"standard\"}")).get().get("cost").getAsLong();
        assertEquals(6 * 25, cost); // 6 whole days left at 50 - 25 CB more a day
        assertEquals("standard", c.cb("my_realms").get().getAsJsonArray("realms").get(0).getAsJsonObject().get("tier").getAsString());
    }

    @Test
    void convertingToLifetimeCreditsTheDaysLeft() throws Exception {
        Cloud c = newUser();
        site.account(c.username()).balance = 5000; // a lifetime Starter realm costs 3000
        JsonObject r = rent(c, "Forever");
        long cost = c.cbPost("realm_lifetime", body(r, "{}")).get().get("cost").getAsLong();
        // 3000 − 6 × 25 = 2850: the six whole days left are credited at the Starter rate.
        assertEquals(3000 - 6 * 25, cost);
        assertEquals("lifetime", c.cb("my_realms").get().getAsJsonArray("realms").get(0).getAsJsonObject().get("ownership").getAsString());
    }

    @Test
    void savedSettingsAreWhatTheManagerShowsNext() throws Exception {
        Cloud c = newUser();
        JsonObject r = rent(c, "Old Name");
        // The first post sets the listing fields and the second sets only gameplay fields. The
        // assertions check that the second post keeps what the first one saved.
        JsonObject world = obj("{\"name\":\"New Name\",\"tags\":\"pvp, castles\",\"visibility\":\"unlisted\",\"max_players\":5}");
        JsonObject b = body(r, "{}");
        b.add("settings", world);
        c.cbPost("realm_settings", b).get();
        // A fresh body, so the second post carries only the second settings object.
        b = body(r, "{}");
        b.add("settings", obj("{\"weather\":\"rain\",\"time_mode\":\"fixed\",\"time_hour\":18.5,\"allow_fly\":false}"));
        c.cbPost("realm_settings", b).get();
        JsonObject now = c.cb("my_realms").get().getAsJsonArray("realms").get(0).getAsJsonObject();
        assertEquals("New Name", now.get("name").getAsString());
        assertEquals("unlisted", now.get("visibility").getAsString());
        assertEquals(5, now.get("max_players").getAsLong());
        JsonObject s = now.getAsJsonObject("settings");
        // The tags string "pvp, castles" comes back as an array with "castles" at index 1.
        assertEquals("castles", s.getAsJsonArray("tags").get(1).getAsString());
        assertEquals("rain", s.get("weather").getAsString());
        assertEquals(false, s.get("allow_fly").getAsBoolean());
    }

    @Test
    void anAddedMemberSeesTheRealmAndTheActivityLogRecordsIt() throws Exception {
        Cloud owner = newUser(), friend = newUser();
        JsonObject r = rent(owner, "Guild Hall");
        JsonObject b = body(r, "{\"role\":\"builder\"}");
        b.addProperty("username", friend.username());
        JsonObject members = owner.cbPost("realm_member", b).get();
        // Index 0 is the owner, so the member just added is at index 1.
        assertEquals("builder", members.getAsJsonArray("members").get(1).getAsJsonObject().get("role").getAsString());
        JsonObject seen = friend.cb("my_realms").get().getAsJsonArray("realms").get(0).getAsJsonObject();
        assertEquals("builder", seen.get("role").getAsString());
        String id = Long.toString(r.get("id").getAsLong());
        // The friend, not only the owner, may read the member list: the owner and the friend make
        // 2.
        assertEquals(2, friend.cb("realm_members", Map.of("realm_id", id)).get().getAsJsonArray("members").size());
        // The newest log entry is the member addition.
        assertEquals("member", owner.cb("realm_log", Map.of("realm_id", id)).get().getAsJsonArray("log").get(0).getAsJsonObject()
                .get("kind").getAsString());
    }
}
