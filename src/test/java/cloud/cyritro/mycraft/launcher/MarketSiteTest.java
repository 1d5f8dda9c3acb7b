/*
 * Checks the market, wallet, locker, shop, desktop and land requests a signed-in launcher makes,
 * each test using fresh accounts from newUser. Helpers build request bodies from JSON text, read
 * balances and pick list entries by name. publishSkin lists a skin that carries item 1's picture,
 * so sales can be tested between two users. Balance checks compare against
 * StandInSite.START_BALANCE or a balance read just before the action. One test builds MarketApp on
 * the Swing thread and lays it out by hand to measure its thumbnails.
 */
package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.stubs.StandInSite;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher's market, wallet and desktop requests (MarketApp, MarketPage, StudioPage, DesktopApp) against the stand-in site. */
class MarketSiteTest extends SiteAccounts {
    /**
     * Counter shared by every test in the class. newUser pre-increments it, so the names run
     * user1, user2 and onward and do not repeat within a run.
     */
    static int users;

    static Cloud newUser() throws Exception {
        return signIn("user" + (++users));
    }

    /**
     * Parses JSON text into an object, so tests can write request bodies literally.
     */
    static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static long balance(Cloud c) throws Exception {
        return c.cb("balance").get().get("balance").getAsLong();
    }

    /**
     * Returns the first element of the array under key whose name equals name, or null when none
     * does. Tests use the null to show that an item is absent.
     */
    static JsonObject byName(JsonObject d, String key, String name) {
        for (JsonElement e : d.getAsJsonArray(key)) if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** A skin as the Skin Studio publishes it: kind, name, price, status and its picture. */
    static JsonObject publishSkin(Cloud c, String name, long price) throws Exception {
        // Borrows the data of market item 1, so the new listing carries a real picture; that
        // seeded item has to exist.
        JsonObject official = c.cb("market_item", Map.of("id", "1")).get().getAsJsonObject("item");
        JsonObject b = obj("{\"kind\":\"skin\",\"status\":\"listed\"}");
        b.addProperty("name", name);
        b.addProperty("price", price);
        b.add("data", official.get("data"));
        // Returns the created item object, whose id the tests use for later buy, update and delete
        // requests.
        return c.cbPost("market_create", b).get().getAsJsonObject("item");
    }

    @Test
    void signingInLoadsTheAccountFromTheWallet() throws Exception {
        Cloud c = newUser();
        // users now holds the number newUser has just used.
        assertEquals("user" + users, c.username());
        assertEquals(site.account("user" + users).id, c.userId());
    }

    @Test
    void buyingLowersTheBalanceAndTheItemShowsInTheLocker() throws Exception {
        Cloud c = newUser();
        long before = balance(c);
        // Searches page 0 of skins sorted by price, highest first, and expects Crimson Knight to
        // be on it.
        JsonObject item = byName(c.cb("market_browse", Map.of("kind", "skin", "sort", "price_desc", "q", "", "page", "0")).get(),
                "items", "Crimson Knight");
        c.cbPost("market_buy", obj("{\"id\":" + item.get("id").getAsLong() + "}")).get();
        // The balance falls by exactly the listed price.
        assertEquals(before - item.get("price").getAsLong(), balance(c));
        JsonObject mine = byName(c.cb("locker").get(), "items", "Crimson Knight");
        assertTrue(mine != null && mine.get("owned").getAsBoolean());
    }

    @Test
    void wearingABoughtSkinIsWhatTheLockerReports() throws Exception {
        Cloud c = newUser();
        c.cbPost("market_buy", obj("{\"id\":1}")).get();
        c.cbPost("equip_skin", obj("{\"item_id\":1}")).get();
        // equipped_skin comes back as the item id, compared as the string "1".
        assertEquals("1", c.cb("locker", Map.of("kind", "skin")).get().get("equipped_skin").getAsString());
    }

    @Test
    void theMasterShopHasFeaturedItemsRealmPackagesAndCloudBits() throws Exception {
        Cloud c = newUser();
        // Only checks that each list is non-empty: featured items, catalog tiers and realm
        // packages.
        assertTrue(c.cb("market_browse", Map.of("featured", "1", "sort", "popular")).get().getAsJsonArray("items").size() > 0);
        assertTrue(c.cb("catalog").get().getAsJsonArray("tiers").size() > 0);
        assertTrue(c.cb("packages").get().getAsJsonArray("packages").size() > 0);
    }

    @Test
    void aStudioSkinIsListedInTheMarketAndTheShopAndItsSalePaysTheCreator() throws Exception {
        Cloud maker = newUser(), buyer = newUser();
        JsonObject item = publishSkin(maker, "Sunset Hoodie", 100);
        long id = item.get("id").getAsLong();
        JsonObject listed = byName(buyer.cb("market_browse", Map.of("kind", "skin", "sort", "new", "q", "sunset", "page", "0")).get(),
                "items", "Sunset Hoodie");
        // The copied picture arrives as a PNG data URI.
        assertTrue(listed.getAsJsonObject("data").get("skin").getAsString().startsWith("data:image/png;base64,"));
        JsonObject shops = buyer.cb("market_shops", Map.of("q", maker.username())).get();
        // Searching shops by the maker's username finds exactly one shop.
        assertEquals(1, shops.getAsJsonArray("shops").size());
        long makerBefore = balance(maker);
        buyer.cbPost("market_buy", obj("{\"id\":" + id + "}")).get();
        // A sale at 100 pays the maker 90, so 10 is withheld, and creations reports the same 90 as
        // earned.
        assertEquals(makerBefore + 90, balance(maker));
        JsonObject creations = maker.cb("creations").get();
        assertEquals(90, creations.get("earned").getAsLong());
        assertEquals(1, byName(creations, "items", "Sunset Hoodie").get("sales").getAsLong());
    }

    @Test
    void buyingWithTooFewCloudBitsIsRefusedAndCostsNothing() throws Exception {
        Cloud maker = newUser(), buyer = newUser();
        // The refusal depends on 5000 being more than a new account's START_BALANCE. The final
        // check shows the failed buy charged nothing.
        long id = publishSkin(maker, "Gold Armour", 5000).get("id").getAsLong();
        ExecutionException e = assertThrows(ExecutionException.class, () -> buyer.cbPost("market_buy", obj("{\"id\":" + id + "}")).get());
        // The site's refusal becomes the future's failure cause, which carries the message text.
        assertEquals("Not enough CloudBits", e.getCause().getMessage());
        assertEquals(StandInSite.START_BALANCE, balance(buyer));
    }

    @Test
    void editingAListingChangesItAndOnlyTheCreatorMay() throws Exception {
        Cloud maker = newUser(), other = newUser();
        long id = publishSkin(maker, "Rough Draft", 10).get("id").getAsLong();
        // The creator renames, reprices and unlists the item in one update; reading the item back
        // shows the new name and status.
        maker.cbPost("market_update", obj("{\"id\":" + id + ",\"name\":\"Final\",\"description\":\"d\",\"price\":20,\"status\":\"unlisted\"}")).get();
        JsonObject it = maker.cb("market_item", Map.of("id", Long.toString(id))).get().getAsJsonObject("item");
        assertEquals("Final", it.get("name").getAsString());
        assertEquals("unlisted", it.get("status").getAsString());
        // The same update from another account fails the future.
        assertThrows(ExecutionException.class, () -> other.cbPost("market_update", obj("{\"id\":" + id + ",\"price\":1}")).get());
    }

    @Test
    void deletingASoldListingKeepsItForItsBuyers() throws Exception {
        Cloud maker = newUser(), buyer = newUser();
        // A price of 0 lets the buyer take the item without anyone's balance changing, so the test
        // isolates deletion.
        long id = publishSkin(maker, "Collector", 0).get("id").getAsLong();
        buyer.cbPost("market_buy", obj("{\"id\":" + id + "}")).get();
        // Deleting after a sale reports kept_for_buyers. The buyer's locker still holds the item,
        // but market search no longer finds it.
        assertTrue(maker.cbPost("market_delete", obj("{\"id\":" + id + "}")).get().get("kept_for_buyers").getAsBoolean());
        assertTrue(byName(buyer.cb("locker").get(), "items", "Collector") != null);
        assertTrue(byName(buyer.cb("market_browse", Map.of("kind", "skin", "sort", "new", "q", "collector", "page", "0")).get(),
                "items", "Collector") == null);
    }

    @Test
    void aFileSoldFromTheDriveIsBoughtIntoTheBuyersDrive() throws Exception {
        Cloud seller = newUser(), buyer = newUser();
        Path f = home.resolve("guide.txt");
        java.nio.file.Files.writeString(f, "How to build a castle in CloudLife.");
        seller.siteUpload("files_upload", Map.of(), "file", java.util.List.of(f.toFile())).get();
        // The seller's only drive file is the one just uploaded, so index 0 is that file.
        JsonObject file = seller.cb("drive_files").get().getAsJsonArray("files").get(0).getAsJsonObject();
        JsonObject b = obj("{\"kind\":\"file\",\"name\":\"Castle Guide\",\"description\":\"\",\"price\":15,"
                + "\"category\":\"document\",\"status\":\"listed\",\"rights\":true}");
        // A file listing points at a drive file by its id instead of carrying data.
        b.addProperty("file_id", file.get("id").getAsLong());
        assertEquals("listed", seller.cbPost("market_create", b).get().getAsJsonObject("item").get("status").getAsString());
        JsonObject item = byName(buyer.cb("market_browse", Map.of("kind", "file", "sort", "new", "q", "", "page", "0",
                "category", "document")).get(), "items", "Castle Guide");
        // The extension, txt, comes from the uploaded file's name, not from the listing name.
        assertEquals("txt", item.getAsJsonObject("data").get("ext").getAsString());
        JsonObject bought = buyer.cbPost("market_buy", obj("{\"id\":" + item.get("id").getAsLong() + "}")).get();
        assertTrue(bought.has("drive_file_id"));
        // The buyer's drive receives a file under the seller's file name, guide.txt, not under the
        // listing name.
        assertEquals("guide.txt", buyer.cb("drive_files").get().getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void theShopProfileIsSavedForMyShop() throws Exception {
        Cloud c = newUser();
        c.cbPost("shop_save", obj("{\"name\":\"Pixel Forge\",\"tagline\":\"Fine blocks\",\"color\":\"#ff8800\"}")).get();
        JsonObject shop = c.cb("creations").get().getAsJsonObject("shop");
        assertEquals("Pixel Forge", shop.get("name").getAsString());
        assertEquals("#ff8800", shop.get("color").getAsString());
    }

    @Test
    void thePlayerShopsTabDrawsEachShopsPreviewsAtTheirSmallSize() throws Exception {
        // Publishing a skin gives the shops tab at least one shop to preview.
        publishSkin(newUser(), "Pocket Tee", 100);
        Cloud buyer = newUser();
        MarketApp[] app = {null};
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new MarketApp(buyer, path -> {});
            // The view is never shown in a window, so it is given a size by hand, which leaves
            // layout room to work with.
            app[0].view().setSize(1280, 800);
            app[0].open("?tab=shops");
        });
        List<MarketApp.Thumb> previews = new ArrayList<>();
        // Polls for up to about ten seconds, laying the view out again each time, until shop
        // previews have arrived.
        for (int i = 0; i < 100 && previews.isEmpty(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> layOutThumbs(app[0].view(), previews));
        }
        assertFalse(previews.isEmpty());
        // Every thumbnail has to end at 52 by 52, scaled through Kit.px.
        for (MarketApp.Thumb t : previews) assertEquals(new Dimension(Kit.px(52), Kit.px(52)), t.getSize());
    }

    /** Lays out {@code c} and all within it, as a shown window does, and collects its thumbnails. */
    static void layOutThumbs(Container c, List<MarketApp.Thumb> out) {
        // Lays out the parent before descending, so each child has its bounds before its own
        // children are placed. A Thumb is collected without looking inside it.
        c.doLayout();
        for (Component k : c.getComponents()) {
            if (k instanceof MarketApp.Thumb t) out.add(t);
            else if (k instanceof Container in) layOutThumbs(in, out);
        }
    }

    @Test
    void theDesktopListsTheSitePages() throws Exception {
        Cloud c = newUser();
        // Only checks that the pages list is non-empty.
        assertTrue(c.sitePost("desktop_get_all", Map.of()).get().getAsJsonArray("pages").size() > 0);
    }

    // ---- the Land tab ----

    static JsonObject chunk(long cx, long cz) {
        // Every land test uses world 1.
        return obj("{\"world_id\":1,\"chunk_x\":" + cx + ",\"chunk_z\":" + cz + "}");
    }

    @Test
    void claimingLandByLocationCostsTheBasePriceAndShowsInYourLand() throws Exception {
        Cloud c = newUser();
        // x 100 and z -40 fall in chunk 6 and -3. Dividing by 16 and rounding down gives those
        // values, whereas truncating toward zero would give -2 for z.
        JsonObject info = c.cb("land_info", Map.of("world_id", "1", "x", "100", "z", "-40")).get();
        assertTrue(info.get("claimable").getAsBoolean());
        // Buys the very chunk land_info reports, at the price it quotes.
        c.cbPost("land_buy", chunk(info.get("chunk_x").getAsLong(), info.get("chunk_z").getAsLong())).get();
        assertEquals(StandInSite.START_BALANCE - info.get("price").getAsLong(), balance(c));
        JsonObject mine = c.cb("land_mine").get().getAsJsonArray("land").get(0).getAsJsonObject();
        assertEquals(6, mine.get("chunk_x").getAsLong());
        assertEquals(-3, mine.get("chunk_z").getAsLong());
    }

    @Test
    void landNearSpawnCannotBeClaimed() throws Exception {
        Cloud c = newUser();
        // x 5, z 5 lies in chunk 0,0 near spawn, so the info reports it unclaimable and a buy of
        // chunk 0,0 fails.
        assertFalse(c.cb("land_info", Map.of("world_id", "1", "x", "5", "z", "5")).get().get("claimable").getAsBoolean());
        assertThrows(ExecutionException.class, () -> c.cbPost("land_buy", chunk(0, 0)).get());
    }

    @Test
    void namingRulesAndMembersAreKeptOnYourLand() throws Exception {
        Cloud c = newUser(), friend = newUser();
        c.cbPost("land_buy", chunk(20, 20)).get();
        JsonObject b = chunk(20, 20);
        b.addProperty("name", "Orchard");
        // Name and rules are sent in separate posts; the later rules post leaves the name in
        // place, as the final read shows.
        c.cbPost("land_rules", b).get();
        b = chunk(20, 20);
        // The rules go up as a JSON string but come back as an object.
        b.addProperty("rules", "{\"fly\":\"nobody\"}");
        c.cbPost("land_rules", b).get();
        b = chunk(20, 20);
        b.addProperty("username", friend.username());
        b.addProperty("act", "add");
        // Adds the friend's username as a member; with no other members, it is first in the list.
        c.cbPost("land_member", b).get();
        JsonObject l = c.cb("land_mine").get().getAsJsonArray("land").get(0).getAsJsonObject();
        assertEquals("Orchard", l.get("name").getAsString());
        assertEquals("nobody", l.getAsJsonObject("rules").get("fly").getAsString());
        assertEquals(friend.username(), l.getAsJsonArray("members").get(0).getAsString());
    }

    @Test
    void landListedForSaleIsBoughtByAnotherPlayerWhoPaysTheOwner() throws Exception {
        Cloud owner = newUser(), buyer = newUser();
        owner.cbPost("land_buy", chunk(30, 30)).get();
        JsonObject b = chunk(30, 30);
        b.addProperty("price", 300);
        // Lists the owned chunk for sale at 300.
        owner.cbPost("land_list", b).get();
        JsonObject offer = buyer.cb("land_browse", Map.of("q", owner.username(), "sort", "new", "page", "0")).get()
                .getAsJsonArray("land").get(0).getAsJsonObject();
        assertEquals(300, offer.get("for_sale").getAsLong());
        long ownerBefore = balance(owner);
        buyer.cbPost("land_buy", chunk(30, 30)).get();
        // Of the 300 the buyer pays, the owner receives 270, ten percent less, while the buyer's
        // balance falls by the full 300.
        assertEquals(ownerBefore + 270, balance(owner));
        assertEquals(StandInSite.START_BALANCE - 300, balance(buyer));
        // Ownership moves: the seller has no land left and the buyer holds one chunk.
        assertEquals(0, owner.cb("land_mine").get().getAsJsonArray("land").size());
        assertEquals(1, buyer.cb("land_mine").get().getAsJsonArray("land").size());
    }

    @Test
    void releasedLandIsNoLongerYours() throws Exception {
        Cloud c = newUser();
        c.cbPost("land_buy", chunk(-25, 40)).get();
        JsonObject b = chunk(-25, 40);
        // The release request is sent with confirm set to "release".
        b.addProperty("confirm", "release");
        c.cbPost("land_release", b).get();
        assertEquals(0, c.cb("land_mine").get().getAsJsonArray("land").size());
        // x -400, z 640 lies in the released chunk -25, 40 (-400 / 16 = -25, 640 / 16 = 40), which
        // is claimable again.
        assertTrue(c.cb("land_info", Map.of("world_id", "1", "x", "-400", "z", "640")).get().get("claimable").getAsBoolean());
    }
}
