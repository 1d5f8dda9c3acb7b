package cloud.cyritro.mycraft.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.GameScreen;
import cloud.cyritro.mycraft.ui.SiteGame;

import org.junit.jupiter.api.Test;

/** With the AI optimizer on, a run of low frame rates in game steps quality down, one setting at a time. */
class AiOptimizerTest extends SiteGame {
    @Test
    void lowFrameRatesStepQualityDown() throws Exception {
        Mycraft app = SiteGame.signIn(new Mycraft(), site, "ada");
        app.settings.aiOptimization = true;
        GameScreen screen = new GameScreen(app);
        screen.show();
        for (int frame = 0; frame < 20 * 35; frame++) screen.render(0.05f);   // 35 s at 20 fps
        assertEquals(1.75f, app.settings.pixelRatio);
        for (int frame = 0; frame < 20; frame++) screen.render(0.05f);        // the step after the cooldown
        assertEquals(1.5f, app.settings.pixelRatio);
        screen.dispose();
    }
}
