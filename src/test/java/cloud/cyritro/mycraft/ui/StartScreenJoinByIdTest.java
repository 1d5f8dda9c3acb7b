package cloud.cyritro.mycraft.ui;

import static cloud.cyritro.mycraft.ui.SiteGame.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/** Start screen → Travel to Realm → Join by ID, into a realm locked with a password. */
class StartScreenJoinByIdTest extends SiteGame {
    @Test
    void aWrongPasswordIsRefusedAndTheRightOneEntersTheRealm() throws Exception {
        // Olga rents realm 1 (world 101) on the realms web page and locks it with a password.
        Mycraft olga = SiteGame.signIn(new Mycraft(), site, "olga");
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(site.base() + "index.php"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("action=realm_create&username=olga&password=password1"
                        + "&name=Vault&tier=starter&ownership=rental&days=7")).build(), HttpResponse.BodyHandlers.ofString());
        olga.api.cbPost("realm_settings", JsonParser.parseString(
                "{\"realm_id\":1,\"settings\":{\"password\":\"sesame\"}}").getAsJsonObject()).join();

        boolean[] entered = {false};
        Mycraft vic = SiteGame.signIn(new Mycraft() {
            @Override public void showGame() { entered[0] = true; }
        }, site, "vic");
        // What the player types into the text dialogs the fields open.
        Queue<String> typed = new ArrayDeque<>(List.of("101", "wrong", "sesame"));
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class}, (p, m, a) -> {
            if (m.getName().equals("getTextInput")) ((Input.TextInputListener) a[0]).input(typed.poll());
            return m.getReturnType() == boolean.class ? false : null;
        });
        StartScreen start = new StartScreen(vic, 0, false);
        start.show();
        NoGl.runUntil(() -> "MAIN".equals(field(start, "view").toString()));
        // On a 1280x800 screen (y down): Travel to Realm, the Join by ID tab, World ID, Password, Travel.
        for (int[] at : new int[][] {{640, 432}, {832, 269}, {640, 353}, {640, 419}, {640, 482}}) tap(start, at);
        NoGl.runUntil(() -> "MAIN".equals(field(start, "view").toString()));
        assertEquals("Wrong realm password", field(start, "toast"));
        assertFalse(entered[0]);

        // Back on the Join by ID tab, which keeps the world id: a new password, Travel.
        for (int[] at : new int[][] {{640, 432}, {640, 419}, {640, 482}}) tap(start, at);
        NoGl.runUntil(() -> entered[0]);
        assertEquals(101, site.account("vic").worldId);
        start.dispose();
    }

    /** One frame (it lays out the hit areas), then a tap. */
    private static void tap(StartScreen screen, int[] at) throws Exception {
        NoGl.runUntil(() -> true);
        screen.render(0f);
        screen.touchDown(at[0], at[1], 0, 0);
        screen.touchUp(at[0], at[1], 0, 0);
    }
}
