/*
 * Launches the game, taps at y 305 on the phase-1 screen and checks that, 1000 later, phase 11
 * shows the Guide's first message over a bg layer.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class StartTest {
    @Test
    public void startShowsTheTitleAndRunsInitial() {
        Game game = Game.launch();
        assertEquals(1, game.avg.getPhase());
        game.tapCanvas(400, 305);
        game.frames(1000);
        assertEquals(11, game.avg.getPhase());
        assertTrue(game.text().startsWith("【Guide】\nWelcome."));
        assertTrue(game.avg.tCanvasDelta.layerMap.containsKey("bg"));
    }
}
