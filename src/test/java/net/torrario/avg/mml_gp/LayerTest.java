/*
 * Checks the layer commands end to end. Each test writes a script, plays it from Start through
 * Game, and steps frames. It then reads screen pixels, the backlog or layer state in tCanvasDelta.
 * Pixel checks use the exact colours of bg1 and chr_girl, or near() where blending or JPEG shifts
 * them, and girlLeft finds where the girl's left edge lands. Each Game.play closes the game the
 * test launched before, so a second play in one test starts a fresh game.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class LayerTest {
    /**
     * Exact pixel colours the tests expect from bg1 and chr_girl, and the black that shows once no
     * layer covers a point.
     */
    private static final int Bg = 0xff2e7d6b, Girl = 0xffe05a8a, Black = 0xff000000;
    /**
     * Shows chr_girl at once at 0, 0 on level 1; there her left edge is at screen x 280, the rest
     * edge the other positions are measured from.
     */
    private static final String Girl0 = "#layer show girl chr_girl 0 0 1.0 255 1 notime nosync\n";

    /**
     * Writes img/NAME.img, a PNG whose pixel at x, y has the blue value of color(x).
     */
    private static void image(String name, int width, int height, java.util.function.IntUnaryOperator color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every row gets the same colour, so the image varies only across x, and the alpha is
        // forced opaque.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, 0xff000000 | color.applyAsInt(x));
        // Written where Game.file puts game files, so a test can add images the app does not ship.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img/" + name + ".img");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * True when red, green and blue are each within 3 of the expected value; alpha is not
     * compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 4 && Math.abs(Color.green(expected) - Color.green(actual)) < 4
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 4;
    }

    /**
     * The first x of row y where the girl shows.
     */
    private static int girlLeft(Game game, int y) {
        Bitmap screen = game.screen();
        for (int x = 0; x < screen.getWidth(); x++)
            if (screen.getPixel(x, y) == Girl)
                return x;
        // -1 when no pixel of the row has exactly the girl's colour, as when she is hidden or
        // elsewhere.
        return -1;
    }

    @Test
    public void layersShowWhereComLayerPutsThem() throws Exception {
        // The girl is shown at x 100 sliding in with →; after a second she ends at 380, that is
        // 280 plus 100. ev01 on level 2 shows without waiting and marks album0 in globaldata, as
        // ev02 marks album1 in MapTest.
        Game game = Game.play("#layer show bg bg1 0 0 1.0 255 0 fade sync\n#layer show girl chr_girl 100 0 1.0 255 1 → sync\n"
                + "#layer show ev ev01 0 0 1.0 255 2 notime nosync\n#log shown\n");
        game.frames(1000);
        assertEquals("[shown]", game.log());
        Bitmap screen = game.screen();
        assertEquals(Bg, screen.getPixel(10, 10));
        assertEquals(Girl, screen.getPixel(500, 300));
        assertEquals(380, girlLeft(game, 300));
        assertEquals(Bg, screen.getPixel(500, 60));
        assertTrue(game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE).getBoolean("album0", false));
    }

    @Test
    public void aShowFromTheDelayQueueOrWhileSkippingEndsInPlace() throws Exception {
        // The show waits behind #delay 10000, yet after two taps the girl already stands at 380,
        // her end place, not midway.
        Game game = Game.play("#delay 10000\n#layer show girl chr_girl 100 0 1.0 255 1 → sync\nMessage\n*\n#log after\n");
        game.tap();
        game.tap();
        assertEquals(380, girlLeft(game, 200));
        // Skip from the game menu runs the ← show to its end: x 0 leaves her edge at 280.
        Game skipped = Game.play("One\n*\n#layer show girl chr_girl 0 0 1.0 255 1 ← sync\nTwo\n*\n");
        skipped.menu("Skip");
        skipped.frames(100);
        assertEquals(280, girlLeft(skipped, 200));
    }

    @Test
    public void movesChainLoopAndAZeroLengthOffsetMoveEnds() throws Exception {
        Game game = Game.play(Girl0 + "#layer moveaction girl 100,0,500:0,-50,500 offset loop nosync\n");
        int highest = 0;
        boolean looped = false;
        for (int i = 0; i < 25; i++) {
            game.frames(80);
            // x is the girl's offset from her rest edge at 280; looped is set once she has come
            // near 100 and later is back near 0, as a restarted loop does. 25 rounds of 80 ms
            // cover 2000 ms, two passes of the 1000 ms chain.
            int x = girlLeft(game, 420) - 280;
            looped |= highest >= 90 && x <= 20;
            highest = Math.max(highest, x);
        }
        assertTrue(highest >= 90 && looped);
        // Offsets add up: the second step starts at 100, 0, where the first ended, and goes to
        // 100, -50, and the param keeps these as absolute from and to pairs.
        String param = game.avg.tCanvasDelta.layerMap.get("girl").getParam();
        assertTrue(param, param.contains("'move:0,0,100,0,500:100,0,100,-50,500'"));
        // A move of zero length still ends: the script reaches #log, and the layer sits at its
        // offset, y 10.
        Game zero = Game.play(Girl0 + "#layer moveaction girl 0,10,0 offset loop nosync\n#log moved\n");
        assertEquals("[moved]", zero.log());
        assertEquals(10, zero.avg.tCanvasDelta.layerMap.get("girl").getXY().y);
    }

    @Test
    public void hideFadesOutAndHideAllKeepsLayerZero() throws Exception {
        Game game = Game.play("#layer show 0 bg1 0 0 1.0 255 0 notime nosync\n" + Girl0 + "#layer hide girl fade 400 sync\n#log hidden\n");
        // Read right after play, about 150 ms into the 400 ms fade (the tap's 50 frames plus
        // play's 100), so the pixel is a blend of girl and background.
        int middle = game.screen().getPixel(400, 300);
        assertTrue(middle != Girl && middle != Bg);
        game.frames(600);
        assertEquals(Bg, game.screen().getPixel(400, 300));
        assertEquals("[hidden]", game.log());
        // hide all removes the girl but leaves the layer named 0, so its background still shows.
        Game all = Game.play("#layer show 0 bg1 0 0 1.0 255 0 notime nosync\n" + Girl0 + "#layer hide all nosync\n");
        assertEquals(Bg, all.screen().getPixel(400, 300));
    }

    @Test
    public void aRuleWipeUncoversTheNewSceneAndEnds() throws Exception {
        // A 400 by 225 rule whose blue runs from 0 at the left to 255 at x 399.
        image("rule_test", 400, 225, x -> x * 255 / 399);
        Game game = Game.play("#layer show bg bg1 0 0 1.0 255 0 notime nosync\n#wait2 100\n#layer delete bg\n"
                + "#layer wipe rule_test 1000\n#log after\n");
        // At 450 of the 1000 ms, the left of the screen already shows the new, empty scene in
        // black, while the right still shows the old background, where the rule's values are high.
        game.frames(450);
        Bitmap screen = game.screen();
        assertEquals(Black, screen.getPixel(50, 200));
        assertEquals(Bg, screen.getPixel(750, 200));
        assertTrue(game.avg.tCanvasDelta.isWipe());
        game.frames(700);
        assertFalse(game.avg.tCanvasDelta.isWipe());
        assertEquals(Black, game.screen().getPixel(750, 200));
        assertEquals("[after]", game.log());
        // A rule image that does not exist does not stop the script.
        Game missing = Game.play("#layer wipe norule 300\n#log after\n");
        missing.frames(400);
        assertEquals("[after]", missing.log());
    }

    @Test
    public void negativeInvertsTheScene() throws Exception {
        Game game = Game.play("#layer show bg bg1 0 0 1.0 255 0 notime nosync\n#layer negative true nosync\n#wait2 500\n"
                + "#layer negative false nosync\n");
        // 0xffd18294 is Bg with each channel taken from 255: 2e, 7d and 6b become d1, 82 and 94.
        assertEquals(0xffd18294, game.screen().getPixel(10, 10));
        game.frames(600);
        assertEquals(Bg, game.screen().getPixel(10, 10));
    }

    @Test
    public void aMaskedLayerFadesInAndMovesAndAMissingMaskIsDropped() throws Exception {
        // A white mask the size of the 800 by 450 screen.
        image("mask1", 800, 450, x -> 0xffffff);
        Game game = Game.play("#layer set girl chr_girl 0 0 1.0 0 1 nosync\n#layer mask girl mask1\n#layer opacity girl 255 300 nosync\n"
                + "#wait2 500\n#layer move girl 200 0 0 nosync\n");
        // By now the 300 ms opacity fade has ended; near() allows small colour shifts from the
        // mask.
        game.frames(400);
        assertTrue(near(Girl, game.screen().getPixel(400, 300)));
        game.frames(200);
        // After #layer move to x 200, the point 200 to the right of the earlier check shows the
        // girl.
        assertTrue(near(Girl, game.screen().getPixel(600, 300)));
        // A missing mask is dropped, and the girl draws as without one, edge at 280.
        Game missing = Game.play(Girl0 + "#layer mask girl nomask\n");
        assertEquals(280, girlLeft(missing, 300));
    }

    @Test
    public void orderScaleOpacityAndDelete() throws Exception {
        // order -1 puts the girl below bg, so the centre shows Bg. Deleting bg then shows her,
        // scaled 2.0 so she reaches x 200, left of her unscaled edge at 280. Opacity 0 leaves
        // black.
        Game game = Game.play("#layer initialize\n#layer set bg bg1 0 0 1.0 255 0 nosync\n#layer set girl chr_girl 0 0 1.0 255 1 nosync\n"
                + "#layer order girl -1\n#wait2 200\n#layer delete bg\n#layer scale girl 2.0 0 nosync\n#wait2 200\n"
                + "#layer opacity girl 0 0 nosync\n");
        assertEquals(Bg, game.screen().getPixel(400, 300));
        game.frames(200);
        assertEquals(Girl, game.screen().getPixel(200, 300));
        game.frames(200);
        assertEquals(Black, game.screen().getPixel(200, 300));
    }

    @Test
    public void theMessageWindowShakesUntilItsTimeOrAStop() throws Exception {
        // The first shake ends on its own within 700 ms, and #mes shake wait holds the script
        // until then; the second keeps shaking through the 1000 ms #wait2 until #mes shake stop.
        Game game = Game.play("#mes shake 10 0 200 0 3\n#mes shake wait\n#log done\n#mes shake 10 0 200 0 0\n#wait2 1000\n#mes shake stop\n");
        assertTrue(game.avg.tCanvasDelta.isMessageWindowShake());
        game.frames(700);
        assertEquals("[done]", game.log());
        assertTrue(game.avg.tCanvasDelta.isMessageWindowShake());
        game.frames(1000);
        assertFalse(game.avg.tCanvasDelta.isMessageWindowShake());
    }

    @Test
    public void screenShotsHoldTheSceneAndTheWindow() throws Exception {
        Game game = Game.play("#layer show bg bg1 0 0 1.0 255 0 notime nosync\nHello\n*\n");
        game.frames(500);
        // The shot is a JPEG, so colours are compared with near(); the lower pixel falls on the
        // message window.
        game.avg.tCanvasDelta.makeScreenShot("shot.jpg");
        Bitmap shot = decode(game.avg.tstorage.getFile("shot.jpg"));
        assertEquals(800, shot.getWidth());
        assertTrue(near(Bg, shot.getPixel(400, 100)));
        assertTrue(near(0xff16273b, shot.getPixel(400, 440)));
        // makeScreenShot2 picks its own file, in a folder named screenshots.
        File shot2 = game.avg.tCanvasDelta.makeScreenShot2();
        assertEquals("screenshots", shot2.getParentFile().getName());
        assertEquals(800, decode(shot2).getWidth());
        game.avg.tCanvasDelta.makeThumbnail("thumb.jpg");
        // The thumbnail is scaled down to 128 px wide.
        assertEquals(128, decode(game.avg.tstorage.getFile("thumb.jpg")).getWidth());
    }
}
