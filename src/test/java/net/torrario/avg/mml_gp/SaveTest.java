/*
 * Checks saving and Continue. A game is played to a savepoint, closed as a user would close it,
 * and launched again. Continue is then tapped on the title, and the restored text, flags, music
 * and layers are compared. The backlog starts empty after the relaunch, so log checks see only
 * what ran after the load.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class SaveTest {
    /**
     * Canvas y of the title's Continue button; Game.play taps Start at y 305.
     */
    private static final int Continue = 375;

    @Test
    public void continueResumesTheSaveAfterARestart() throws Exception {
        // Every sound reports 60 s, so the BGM is still playing when the state is saved.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Game.file("script/sub.src", "#savepoint\n#log insub\nSub message\n*\n#return\n");
        Game game = Game.play("#set f3 9\n#bgm theme\n#layer set a bg1 0 0 1.0 255 0 nosync\n"
                + "#layer moveaction a 10,0,500:-10,0,500 offset loop nosync\n#layer set b icon_skip 100 100 1.0 255 1 nosync\n"
                + "#layer shake b 5 5 100 100 0 nosync\nBefore\n*\n#call sub\n#log back\n");
        // The savepoint is inside sub.src, reached through #call, so the save has to keep the call
        // to return from.
        game.tapTo("Sub message");
        // Layer params before the close, compared below with the restored ones.
        String a = game.avg.tCanvasDelta.layerMap.get("a").getParam(), b = game.avg.tCanvasDelta.layerMap.get("b").getParam();
        game.close();
        Game again = Game.launch();
        again.tapCanvas(400, Continue);
        again.frames(500);
        assertEquals("Sub message", again.text());
        assertEquals(9, again.avg.localdata.flags.getLocalFlag(3));
        assertEquals("bgm/theme.snd", again.avg.localdata.script.getBGM());
        assertTrue(again.avg.tmediaplayer.isPlaying(0));
        assertEquals(a, again.avg.tCanvasDelta.layerMap.get("a").getParam());
        assertEquals(b, again.avg.tCanvasDelta.layerMap.get("b").getParam());
        assertTrue(b.contains("'shake:5:5:100:100'"));
        assertTrue(again.avg.tCanvasDelta.isLayerMove("a"));
        again.tap();
        again.frames(100);
        // The load resumes at the savepoint, so insub logs again, and #return goes back to the
        // caller, which logs back.
        assertEquals("[insub, Sub message, back]", again.log());
    }

    @Test
    public void autosaveOffKeepsTheEarlierSaveAndNoSaveOffersNoContinue() throws Exception {
        Game.file("script/initial.src", "#savepoint\nFirst\n*\n#autosave off\n#savepoint\nSecond\n*\n");
        Game game = Game.launch();
        // getButton gives -1 at Continue while no save exists, and 1 once one does.
        assertEquals(-1, game.avg.ttitlemenu.getButton(400, Continue));
        game.tapCanvas(400, 305);
        game.tapTo("Second");
        game.close();
        Game again = Game.launch();
        assertEquals(1, again.avg.ttitlemenu.getButton(400, Continue));
        again.tapCanvas(400, Continue);
        again.frames(200);
        // With #autosave off, the second savepoint was not kept, so Continue resumes at First, and
        // no music plays.
        assertEquals("First", again.text());
        assertFalse(again.avg.tmediaplayer.isPlaying(0));
    }

    @Test(timeout = 60000)
    public void closingTheGameStopsItsSounds() throws Exception {
        // Real WAV lengths from sounds(), so the sounds still play when the close comes.
        Game.sounds();
        Game game = toTitle("#bgm theme\n#se click 0\nFirst.\n*\n#savepoint\nSaved.\n*\n#title\n");
        game.tapCanvas(400, Continue);
        game.frames(500);
        game.close();
        // Closing stops both players; after a relaunch, Continue starts both again from the save.
        assertFalse(game.avg.tmediaplayer.isPlaying(0) || game.avg.tmediaplayer.isPlaying(1));
        Game again = Game.launch();
        again.tapCanvas(400, Continue);
        again.frames(500);
        assertEquals("Saved.", again.text());
        assertTrue(again.avg.tmediaplayer.isPlaying(0) && again.avg.tmediaplayer.isPlaying(1));
    }

    @Test
    public void continueKeepsTheWindowMode() throws Exception {
        toTitle("#mesmode novel\nFirst.\n*\n#savepoint\nSecond.\n*\n#title\n");
        Game again = Game.launch();
        again.tapCanvas(400, Continue);
        again.frames(500);
        // Novel mode is restored, so the page keeps First. above Second.
        assertEquals("First.\nSecond.\n", again.text());
    }

    /**
     * Plays script from Start until it returns to the title.
     */
    private static Game toTitle(String script) throws Exception {
        Game game = Game.play(script);
        // At most 10 taps, stopping once the phase is 1, where #title leads.
        for (int i = 0; i < 10 && game.avg.getPhase() != 1; i++)
            game.tap();
        return game;
    }
}
