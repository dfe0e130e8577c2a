/*
 * Checks the map, staff roll, album, memory, title and vibration commands. Each test plays a short
 * script through Game and reads the phase, the screen, local flags, the backlog or globaldata.
 * Phases are compared as the plain numbers getPhase returns.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class MapTest {
    @Test
    public void aTapOnAnEnabledItemKeepsItsIndexAndJumpsToItsLabel() throws Exception {
        // Item 1 is set with 0 and is not drawn; item 2 is disabled and drawn in a colour other
        // than the background; after #map start, save slot 0 exists.
        Game game = Game.play("#set f0 9\n#map clean\n#map bg bg1\n#map set 0 icon_skip 100 100 1 go\n#map set 1 icon_auto 300 100 0\n"
                + "#map set 2 icon_auto 500 100 1\n#map window 0 100 100\n#map disabled 2\n#map start\n#log after\n#label go\n#log went\n");
        assertEquals(21, game.avg.getPhase());
        assertTrue(game.avg.tSaveLoad.exists(0));
        Bitmap screen = game.screen();
        assertEquals(0xff2e7d6b, screen.getPixel(700, 400));
        assertEquals(0xffff9800, screen.getPixel(110, 110));
        assertEquals(0xff2e7d6b, screen.getPixel(310, 110));
        assertTrue(screen.getPixel(510, 110) != 0xff4caf50 && screen.getPixel(510, 110) != 0xff2e7d6b);
        // Taps on empty ground, on the undrawn item and on the disabled item all leave the map up
        // and f0 at 9.
        game.tapCanvas(700, 400);
        game.tapCanvas(310, 110);
        game.tapCanvas(510, 110);
        assertEquals(21, game.avg.getPhase());
        assertEquals(9, game.avg.localdata.flags.getLocalFlag(0));
        // A tap inside item 0 jumps to its label go, passing over #log after, and stores the
        // item's index 0 in f0.
        game.tapCanvas(180, 180);
        assertEquals("[went]", game.log());
        assertEquals(0, game.avg.localdata.flags.getLocalFlag(0));
    }

    @Test
    public void aMapShowsUntilATap() throws Exception {
        Game game = Game.play("#map1\n#log after\n");
        assertEquals(20, game.avg.getPhase());
        assertEquals(0xff5c6bc0, game.screen().getPixel(400, 200));
        game.tap();
        assertEquals("[after]", game.log());
    }

    @Test
    public void theStaffRollScrollsForItsTime() throws Exception {
        // The roll runs in phase 22, with white text in the middle columns on black; the script
        // goes on only after its 3000 ms.
        Game game = Game.play("#staff -1 3000\n#log after\n");
        assertEquals(22, game.avg.getPhase());
        game.frames(500);
        Bitmap screen = game.screen();
        assertEquals(0xff000000, screen.getPixel(10, 10));
        boolean text = false;
        for (int y = 0; y < 450 && !text; y++)
            for (int x = 300; x < 500 && !text; x++)
                text = screen.getPixel(x, y) == 0xffffffff;
        assertTrue(text);
        assertEquals("[]", game.log());
        game.frames(3000);
        assertEquals("[after]", game.log());
    }

    @Test
    public void albumMemoryAndTitle() throws Exception {
        // ev02 sets album1, while the unknown nope adds no album-1 key; #setmemory 3 sets memory3,
        // and #title goes back to phase 1.
        Game game = Game.play("#album ev02\n#album nope\n#setmemory 3\n#endmemory\n#log on\n#title\n");
        assertEquals("[on]", game.log());
        assertEquals(1, game.avg.getPhase());
        android.content.SharedPreferences global = game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE);
        assertTrue(global.getBoolean("album1", false));
        assertFalse(global.contains("album-1"));
        assertTrue(global.getBoolean("memory3", false));
    }

    @Test
    public void vibrationOnlyWithVibrationModeOn() throws Exception {
        Game game = Game.play("#vibration 200\n");
        Vibrator vibrator = (Vibrator) game.avg.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // With vibrationmode off in globaldata, the select that follows in phase 30 leaves the
        // vibrator's last length at 200.
        game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE).edit().putBoolean("vibrationmode", false).commit();
        Game off = Game.play("#select a\nA\n#label a\n");
        assertEquals(30, off.avg.getPhase());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
