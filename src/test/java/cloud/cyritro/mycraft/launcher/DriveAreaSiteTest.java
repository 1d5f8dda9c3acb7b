package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Drive, alarms and calls against the stand-in site, through Cloud as DriveApp, AlarmService, PhoneApp and CallService call it. */
class DriveAreaSiteTest extends SiteAccounts {

    /** A file uploaded as DriveApp uploads it is listed in My Files and downloads with the same bytes. */
    @Test
    void uploadedFileIsListedAndDownloads() throws Exception {
        Cloud cloud = signIn("dana");
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'h', 'i'};
        File f = home.resolve("notes.bin").toFile();
        Files.write(f.toPath(), bytes);

        cloud.siteUpload("files_upload", Map.of(), "file", List.of(f)).get();
        JsonArray items = Ui.a(cloud.siteRaw("files_list", Map.of("scope", "mine")).get(), "items");

        assertEquals(1, items.size());
        JsonObject it = Ui.o(items.get(0));
        assertEquals("notes.bin", Ui.s(it, "name"));
        assertEquals(cloud.userId(), Ui.n(it, "owner_id"));
        File got = home.resolve("got.bin").toFile();
        cloud.downloadTo(cloud.url("?action=files_download&file_id=" + Ui.s(it, "id")), got, null);
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
    }

    /** An alarm added on the calendar page for now is due until AlarmService's Stop acknowledges it. */
    @Test
    void alarmDueNowStopsAfterAck() throws Exception {
        Cloud cloud = signIn("eve");
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(site.base() + "?page=calendar"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=eve&title=Wake+up&kind=alarm")).build(),
                HttpResponse.BodyHandlers.discarding());

        JsonArray due = Ui.a(cloud.cb("cal_due").get(), "due");
        assertEquals(1, due.size());
        JsonObject it = Ui.o(due.get(0));
        assertEquals("alarm", Ui.s(it, "kind"));
        JsonObject ack = new JsonObject();
        ack.addProperty("event_id", Ui.n(it, "event_id"));
        ack.addProperty("occurrence", Ui.s(it, "occurrence"));
        ack.addProperty("offset", Ui.n(it, "offset"));
        ack.addProperty("what", "dismiss");
        ack.addProperty("minutes", 0);
        ack.addProperty("snooze_id", Ui.n(it, "snooze_id"));
        cloud.cbPost("cal_ack", ack).get();

        assertEquals(0, Ui.a(cloud.cb("cal_due").get(), "due").size());
    }

    /** A number dialled from one account rings the account that owns it, until it declines. */
    @Test
    void dialledNumberRingsItsOwner() throws Exception {
        Cloud caller = signIn("finn"), callee = signIn("gwen");
        claim(caller);
        String theirs = claim(callee);
        JsonObject dial = new JsonObject();
        dial.addProperty("number", theirs);
        dial.addProperty("type", "video");
        JsonObject dialled = caller.cbPost("phone_dial", dial).get();
        assertEquals("gwen", Ui.s(dialled, "username"));
        // PhoneApp then opens the call page through CallService.call: the call already rings, so no second one.
        caller.fetchText(caller.url("/im?cloudos_call=start&user=" + Ui.n(dialled, "user_id") + "&type=video&name=gwen"));
        assertEquals(1, Ui.a(caller.cb("phone_history").get(), "calls").size());

        JsonObject ring = callee.siteRaw("video_check_incoming", null).get();
        assertTrue(Ui.b(ring, "has_call"));
        JsonObject call = Ui.o(ring.get("call"));
        assertEquals("finn", Ui.s(call, "caller_name"));
        assertEquals("video", Ui.s(call, "call_type"));
        assertFalse(Ui.b(caller.siteRaw("video_check_incoming", null).get(), "has_call"));

        callee.sitePost("video_respond_call", Map.of("session_id", Ui.s(call, "session_id"), "response", "decline")).get();
        assertFalse(Ui.b(callee.siteRaw("video_check_incoming", null).get(), "has_call"));
    }

    /** Gets the first suggested number, as PhoneApp's "Pick a number" does. */
    static String claim(Cloud cloud) throws Exception {
        JsonObject s = cloud.cb("phone_suggest", Map.of("replace", "0")).get();
        String n = Ui.s(Ui.o(Ui.a(s, "numbers").get(0)), "number");
        JsonObject o = new JsonObject();
        o.addProperty("number", n);
        o.addProperty("kind", "random");
        o.addProperty("replace", "");
        cloud.cbPost("phone_claim", o).get();
        return n;
    }
}
