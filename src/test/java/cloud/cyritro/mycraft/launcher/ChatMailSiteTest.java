/*
 * Exercises messaging between pairs of freshly signed-in accounts. One account acts through its
 * Cloud and the other reads the result through its own, so each test checks the site-side effect a
 * launcher app relies on. Every request is awaited through get, which waits at most ten seconds,
 * and conversationWith finds a direct conversation by the other party's username. The tests cover
 * direct messages and their read state, payment and request cards, group messages, calls, and
 * mail, including mail to an unknown recipient.
 */
package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.stubs.StandInSite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Chat, groups, CloudBits in chat and mail between two signed-in launchers: the requests ChatApp,
 * Pages.Messages, MailApp and MailPage make through {@link Cloud}, against the stand-in site.
 */
class ChatMailSiteTest extends SiteAccounts {

    /**
     * Bounds each wait at ten seconds, so a request that never completes fails the test with a
     * TimeoutException instead of hanging it. A request the site refuses surfaces as an
     * ExecutionException.
     */
    private static JsonObject get(CompletableFuture<JsonObject> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Scans the signed-in account's conversation list for the entry whose username matches. With
     * no match it returns an empty object rather than null.
     */
    private static JsonObject conversationWith(Cloud cloud, String name) throws Exception {
        for (var c : Ui.a(get(cloud.siteRaw("msg_get_conversations", null)), "conversations")) {
            if (Ui.s(Ui.o(c), "username").equals(name)) return Ui.o(c);
        }
        return new JsonObject();
    }

    @Test
    void directMessageReachesTheOtherAccount() throws Exception {
        Cloud ann = signIn("ann_dm"), bob = signIn("bob_dm");
        // Pages.Messages.newChat finds bob, ChatApp.send writes to him.
        long bobId = Ui.n(Ui.o(Ui.a(get(ann.cb("book_search", Map.of("q", "bob_dm"))), "results").get(0)), "id");
        get(ann.sitePost("msg_send_message", Map.of("receiver_id", Long.toString(bobId), "message", "hi bob")));

        JsonObject c = conversationWith(bob, "ann_dm");
        // The unread count is 1 before bob fetches anything. The last assertion shows it drops to
        // 0 once the message itself has been fetched.
        assertEquals(1, Ui.n(c, "unread_count"));
        // ChatApp.loadMessages: the ids of the thread, then each message as a nested object.
        JsonArray ids = Ui.a(get(bob.siteRaw("msg_get_message_ids", Map.of("user_id", Ui.s(c, "user_id"),
                "last_id", "0", "limit", "200"))), "ids");
        // With one message in the thread, the first id is ann's "hi bob", read back as a nested
        // message object.
        JsonObject m = Ui.o(get(bob.siteRaw("msg_get_message", Map.of("message_id", ids.get(0).getAsString()))).get("message"));
        assertEquals("hi bob", Ui.s(m, "message"));
        // The conversation's user_id is the other party, here ann, so it has to equal the
        // message's sender_id.
        assertEquals(Ui.n(c, "user_id"), Ui.n(m, "sender_id"));
        // Fetching the message is what clears the unread count; no separate mark-read request is
        // made.
        assertEquals(0, Ui.n(conversationWith(bob, "ann_dm"), "unread_count"));
    }

    /**
     * The amount, 10^20, is larger than Long.MAX_VALUE (about 9.2 × 10^18), yet the preview is
     * expected to show it in full with thousands separators.
     */
    @Test
    void paymentShapedMessageWithAHugeAmountStillPreviews() throws Exception {
        Cloud ann = signIn("ann_big"), bob = signIn("bob_big");
        long bobId = Ui.n(Ui.o(Ui.a(get(ann.cb("book_search", Map.of("q", "bob_big"))), "results").get(0)), "id");
        get(ann.sitePost("msg_send_message", Map.of("receiver_id", Long.toString(bobId), "message", "cb:pay:100000000000000000000")));
        // ChatApp.loadConversations previews the last message through ChatCards.
        assertEquals("💠 Sent you 100,000,000,000,000,000,000 CB",
                ChatCards.preview(Ui.s(conversationWith(bob, "ann_big"), "last_message"), false));
    }

    @Test
    void groupMessageReachesAnotherMember() throws Exception {
        Cloud ann = signIn("ann_gr"), bob = signIn("bob_gr");
        // The member list is one comma-and-space separated string that includes a name with no
        // account. The group is still created, and bob still receives its messages.
        long gid = Ui.n(get(ann.sitePost("group_create", Map.of("name", "Diggers", "emoji", "⛏️", "members", "bob_gr, nobody_gr"))), "group_id");
        get(ann.sitePost("group_send", Map.of("group_id", Long.toString(gid), "message", "dig here")));

        JsonObject g = Ui.o(Ui.a(get(bob.siteRaw("group_list", null)), "groups").get(0));
        assertEquals("dig here", Ui.s(g, "last_message"));
        JsonArray ms = Ui.a(get(bob.siteRaw("group_messages", Map.of("group_id", Long.toString(gid), "after_id", "0", "known", ""))), "messages");
        // The test takes the last element of the returned array as the newest message.
        JsonObject last = Ui.o(ms.get(ms.size() - 1));
        // Joins username and text, so the expected value reads "ann_gr: dig here".
        assertEquals("ann_gr: dig here", Ui.s(last, "username") + ": " + Ui.s(last, "message"));
    }

    @Test
    void paymentRequestPaidFromTheChatCard() throws Exception {
        Cloud ann = signIn("ann_req"), bob = signIn("bob_req");
        JsonObject ask = new JsonObject();
        ask.addProperty("from", "bob_req");
        ask.addProperty("amount", 40);
        ask.addProperty("memo", "pizza");
        get(ann.cbPost("request_create", ask));

        // The card in bob's chat names the request; paying it moves the CloudBits.
        String card = Ui.s(conversationWith(bob, "ann_req"), "last_message");
        // The card text is "cb:req:" followed by the request id, so stripping the prefix leaves
        // the id. The pay body then needs that id as a number, hence Integer.parseInt.
        String id = card.substring("cb:req:".length());
        // to_me is true for bob because the request names him as the payer.
        assertEquals(true, Ui.b(Ui.o(get(bob.cb("request_get", Map.of("id", id))).get("request")), "to_me"));
        JsonObject pay = new JsonObject();
        pay.addProperty("id", Integer.parseInt(id));
        pay.addProperty("act", "pay");
        get(bob.cbPost("request_resolve", pay));
        assertEquals("paid", Ui.s(Ui.o(get(ann.cb("request_get", Map.of("id", id))).get("request")), "status"));
        // Paying moves exactly the 40 asked: ann ends at START_BALANCE + 40 and bob at
        // START_BALANCE - 40, since both accounts start from that balance.
        assertEquals(StandInSite.START_BALANCE + 40, Ui.n(get(ann.cb("balance")), "balance"));
        assertEquals(StandInSite.START_BALANCE - 40, Ui.n(get(bob.cb("balance")), "balance"));
    }

    @Test
    void chatCallRingsAndAcceptAnswersIt() throws Exception {
        Cloud ann = signIn("ann_call"), bob = signIn("bob_call");
        // ChatApp's 📹 button: CallService.call opens the call page with the launcher's session.
        String page = ann.fetchText(ann.url("/im?cloudos_call=start&user=" + bob.userId() + "&type=video&name=bob_call"));
        assertTrue(page.contains("<title>CloudOS call: ringing · bob_call</title>"), page);
        JsonObject ring = get(bob.siteRaw("video_check_incoming", null));
        assertEquals("ann_call", Ui.s(Ui.o(ring.get("call")), "caller_name"));

        // The banner's Accept opens the answer page; the ringing stops and both Recents read answered.
        bob.fetchText(bob.url("/im?cloudos_call=answer&session=" + Ui.s(Ui.o(ring.get("call")), "session_id")));
        assertFalse(Ui.b(get(bob.siteRaw("video_check_incoming", null)), "has_call"));
        // Each party's newest history row, calls[0], has to read answered.
        for (Cloud c : List.of(ann, bob)) {
            assertEquals("answered", Ui.s(Ui.o(Ui.a(get(c.cb("phone_history")), "calls").get(0)), "status"));
        }
    }

    @Test
    void mailReachesTheInboxAndReadsItsBody() throws Exception {
        Cloud ann = signIn("ann_mail"), bob = signIn("bob_mail");
        // MailApp.send: the typed name resolved, then a multipart send.
        long bobId = Ui.n(Ui.o(get(ann.cb("lookup_user", Map.of("username", "bob_mail"))).get("user")), "id");
        get(ann.siteUpload("mail_send", Map.of("recipient_id", Long.toString(bobId), "subject", "Plans",
                "body", "Meet at spawn."), "attachments[]", List.of()));

        // MailPage.load and MailPage.read.
        JsonObject inbox = get(bob.site("mail_inbox", Map.of("folder", "inbox", "limit", "50")));
        // One unread message before the read; mail_read then clears it, as the final assertion
        // checks.
        assertEquals(1, Ui.n(inbox, "unread_count"));
        JsonObject row = Ui.o(Ui.a(inbox, "messages").get(0));
        assertEquals("Plans", Ui.s(row, "subject"));
        JsonObject m = Ui.o(get(bob.site("mail_read", Map.of("message_id", Ui.s(row, "id")))).get("message"));
        assertEquals("Meet at spawn.", Ui.s(m, "body"));
        assertEquals(0, Ui.n(get(bob.site("mail_inbox", Map.of("folder", "inbox", "limit", "50"))), "unread_count"));
    }

    @Test
    void mailToAnUnknownUserIsRefused() throws Exception {
        Cloud ann = signIn("ann_nobody");
        assertFalse(get(ann.cb("lookup_user", Map.of("username", "nobody_here"))).has("user"));
        // The id 9999 is expected to match no account. The site's refusal fails the future, so get
        // throws ExecutionException and Cloud.error gives back the site's message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(ann.sitePost("mail_send",
                Map.of("recipient_id", "9999", "subject", "Hi", "body", "Anyone?"))));
        assertEquals("Recipient not found", Cloud.error(e));
    }
}
