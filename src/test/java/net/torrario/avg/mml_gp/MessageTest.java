/*
 * Checks how messages type out, wait for taps, page, join and go to the backlog, in window and
 * novel mode. Each test plays a script through Game and reads the window text, the phase and the
 * log.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class MessageTest {
    @Test
    public void messagesTypeOutWaitAndGoToTheLog() throws Exception {
        Game game = Game.play("#mesmode window\n【Ann】\nFirst line.\n*\nSecond\n**\n#log note\nThird\n+\nFourth\n*\n"
                + "Blank ends it\n\n#mesmode novel\nNovel one\n*\nNovel two\n*+\nthree\n*\n#mes cr\n#fontsize 30\n"
                + "#face icon_skip 10 10\n#mesmode window\nEnd\n*\n");
        // While a block waits for a tap, the phase is 11 and more frames change nothing.
        assertEquals("【Ann】\nFirst line.", game.text());
        assertEquals(11, game.avg.getPhase());
        game.frames(2000);
        assertEquals("【Ann】\nFirst line.", game.text());
        game.tap();
        game.frames(500);
        // After *, Second joins the same line with no line break.
        assertEquals("【Ann】\nFirst line.Second", game.text());
        game.tap();
        game.frames(1000);
        // Third is replaced by Fourth without a tap of its own, yet both reach the log as entries
        // of their own.
        assertEquals("Fourth", game.text());
        game.tap();
        game.frames(1000);
        // A blank line closes a block as * does.
        assertEquals("Blank ends it", game.text());
        game.tap();
        game.frames(1000);
        assertEquals("Novel one\n", game.text());
        game.tap();
        game.frames(1000);
        game.tap();
        game.frames(1000);
        // In novel mode, earlier text stays on the page, and *+ joins three straight onto Novel
        // two.
        assertEquals("Novel one\nNovel twothree\n", game.text());
        game.tap();
        game.frames(1000);
        assertEquals("End", game.text());
        assertEquals("[【Ann】\nFirst line.Second, note, Third, Fourth, Blank ends it, Novel one, Novel two, three, End]",
                game.log());
        Bitmap picture = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        game.avg.tMessage.renderMessageView(new Canvas(picture));
        // The #face icon_skip placed at 10, 10 draws its orange at 20, 20 of the message view.
        assertEquals(0xffff9800, picture.getPixel(20, 20));
    }

    @Test
    public void aWindowShowsThreeLinesAPageAndTheFileEndClosesABlock() throws Exception {
        Game game = Game.play("#mesmode window\nOne\nTwo\nThree\nFour\n*\nLast");
        // A window page holds three lines; Four waits for the next page, and Last, with no *, is
        // closed by the file's end.
        assertEquals("One\nTwo\nThree", game.text());
        assertEquals("Four", game.tapTo("Four"));
        assertEquals("Last", game.tapTo("Last"));
    }

    @Test
    public void aTapEndsTheTypingAndMesSubcommandsChangeTheWindow() throws Exception {
        Game game = Game.play("A long message that takes a while to type out.\n*\n#mes cr\n#keywait\n#mes clear\n#keywait\n"
                + "#mes off\n#keywait\n#mes on\n#keywait\n");
        // The first tap finishes the typing but keeps phase 11; the next reaches #keywait in phase
        // 12, with the line break from #mes cr added.
        game.tap();
        assertTrue(game.avg.tMessage.meswin.isTyped());
        assertEquals(11, game.avg.getPhase());
        game.tap();
        assertEquals(12, game.avg.getPhase());
        assertEquals("A long message that takes a while to type out.\n", game.text());
        game.tap();
        assertEquals("", game.text());
        assertEquals(View.VISIBLE, game.avg.tMessage.meswin.getVisibility());
        game.tap();
        assertEquals(View.INVISIBLE, game.avg.tMessage.meswin.getVisibility());
        game.tap();
        assertEquals(View.VISIBLE, game.avg.tMessage.meswin.getVisibility());
    }
}
