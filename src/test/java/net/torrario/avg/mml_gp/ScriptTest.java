/*
 * Runs inline scripts through Game.play and checks the script engine by what they log, the phase
 * the game stops in, the flags and preferences left behind and what tScript evaluates. Game.file
 * adds script files for #call, #next and #select to reach, and frames, tap, tapCanvas and menu
 * move time and input on in the order they are called.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class ScriptTest {
    @Test
    public void flagsAndExpressionsAndTheirPersistence() throws Exception {
        // Traced: f1 is 7+3-1=9, then 18, then 18/4=4; f2 divided by 0 is expected to give 0; s5
        // is 6&3=2, 2|8=10, 10^15=5; #rnd f3 5 must land in 0..4 and #dmg f4 10 in 10..109.
        Game game = Game.play("#set f1 7\n#add f1 3\n#sub f1 1\n#mul f1 2\n#div f1 4\n#set f2 5\n#div f2 0\n"
                + "#set s5 6\n#and s5 3\n#or s5 8\n#xor s5 15\n#set t2 1\n#set w1 f1\n#rnd f3 5\n#dmg f4 10\n"
                + "#if f1==4&&f2==0&&s5==5&&t2==1&&w1==4 ok\n#log bad\n#label ok\n"
                + "#if f3>=0&&f3<5&&f4>=10&&f4<110&&b==0&&d==0&&p==0&&m==0&&a==0\n#log ok\n#else\n#log bad\n#endif\n");
        assertEquals("[ok]", game.log());
        assertEquals(4, game.avg.localdata.flags.getLocalFlag(101));
        // A fresh game still has s5 and t2 from the first one, but f1 is back at 0.
        Game again = Game.play("#if s5==5&&t2==1&&f1==0 kept\n#log lost\n#label kept\n#log kept\n");
        assertEquals("[kept]", again.log());
    }

    @Test
    public void jumpsCallReturnAndNext() throws Exception {
        Game.file("script/sub.src", "#log notthis\n#label entry\n#log insub\n#return\n");
        Game.file("script/other.src", "#log inother\n#goto missing\n#log notreached\n");
        Game game = Game.play("#call sub:entry\n#log back\n#next other\n");
        assertEquals("[insub, back, inother]", game.log());
        // A #goto to a label that other.src lacks is tried as script/missing.src, reported in a
        // toast, and leaves the game at phase 10.
        assertEquals("file not found:script/missing.src", ShadowToast.getTextOfLatestToast());
        assertEquals(10, game.avg.getPhase());
        // A #next to a missing file instead leaves phase 1 and runs nothing after it.
        Game failed = Game.play("#next missing\n#log notreached\n");
        assertEquals(1, failed.avg.getPhase());
        assertEquals("[]", failed.log());
    }

    @Test
    public void aSelectJumpsToTheLabelOrFileChosen() throws Exception {
        Game.file("script/other.src", "#log inother\n");
        Game game = Game.play("#fselect 0 0 x y\nX\nY\n#setselect 3\n#select stay other\nStay\nOther\n#label stay\n#log stayed\n");
        assertEquals(30, game.avg.getPhase());
        // y 257 picks the second choice, Other, which is a file name rather than a label, so
        // script/other.src runs.
        game.tapCanvas(400, 257);
        game.frames(100);
        assertEquals("[inother]", game.log());
        // Flag 0 gets the chosen row, 1, and select3, named by #setselect 3, gets 2, which fits 1
        // shifted left by that index.
        assertEquals(1, game.avg.localdata.flags.getLocalFlag(0));
        assertEquals(2, game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE).getInt("select3", 0));
    }

    @Test
    public void fselectShowsAndEnablesByBitsAndKeepsPositionAndIndex() throws Exception {
        Game game = Game.play("#fselect 6 4 a b c\nA\nB\nC\n#label a\n#label b\n#log b\n#label c\n#log c\n");
        // Show bits 6 (binary 110) show B and C, but enable bits 4 (binary 100) enable only C, so
        // this first tap leaves the select open.
        game.tapCanvas(400, 193);
        assertEquals(30, game.avg.getPhase());
        game.tapCanvas(400, 257);
        game.frames(100);
        assertEquals("[c]", game.log());
        // C is row 1 of the shown choices, but select0 gets 4, which is 1 shifted left by C's
        // index 2 among A, B and C.
        assertEquals(1, game.avg.localdata.flags.getLocalFlag(0));
        assertEquals(4, game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE).getInt("select0", 0));
    }

    @Test
    public void skipStopsAtTheFirstUnreadMessageAndAutoAdvances() throws Exception {
        String script = "#kidoku 100\nOne\n*\nTwo\n*\nThree\n*\nFour\n*\n#menu off\nFive\n*\n";
        Game first = Game.play(script);
        // Reading One and Two here makes Skip in the next game stop at Three, the first unread
        // message, and switch itself off.
        first.tapTo("Two");
        Game game = Game.play(script);
        assertEquals("One", game.text());
        assertTrue(game.menu("Skip"));
        game.frames(500);
        assertEquals("Three", game.text());
        assertFalse(game.avg.isSkip());
        assertTrue(game.menu("Auto"));
        game.frames(1000);
        assertEquals("Three", game.text());
        // Auto waits past 1000 at Three and reaches Four by 3000.
        game.frames(2000);
        assertEquals("Four", game.text());
        game.frames(3000);
        assertEquals("Five", game.text());
        assertFalse(game.menu("Skip"));
    }

    @Test
    public void hideWindowLastsUntilTheNextTapAtAMessageOrASelect() throws Exception {
        Game game = Game.play("One\n*\n#select a b\nA\nB\n#label a\n#log a\n#label b\n#log b\n");
        game.frames(500);
        assertTrue(game.menu("Hide window"));
        assertEquals(0f, game.avg.tMessage.meswin.getAlpha(), 0);
        // This tap only restores the hidden window, without leaving One.
        game.tap();
        assertEquals(1f, game.avg.tMessage.meswin.getAlpha(), 0);
        assertEquals("One", game.text());
        game.tap();
        assertTrue(game.menu("Hide window"));
        game.tapCanvas(400, 257);
        assertEquals(30, game.avg.getPhase());
        assertEquals(1f, game.avg.tSelect.getAlpha(), 0);
        game.tapCanvas(400, 257);
        game.frames(100);
        assertEquals("[One, b]", game.log());
    }

    @Test
    public void waitsEndByTapTimeOrKey() throws Exception {
        Game game = Game.play("#wait 5000\n#log w1\n#wait2 1000\n#log w2\n#keywaitex\n#log k\n"
                + "#layer wipe fade 500\n#log wiped\n");
        // #wait 5000 (phase 51) ends on a tap, but #wait2 (phase 52) ignores the tap and ends
        // after its 1000, giving #keywaitex at phase 12.
        assertEquals(51, game.avg.getPhase());
        game.tap();
        assertEquals("[w1]", game.log());
        game.tap();
        assertEquals(52, game.avg.getPhase());
        game.frames(1000);
        assertEquals(12, game.avg.getPhase());
        game.tap();
        assertEquals("[w1, w2, k]", game.log());
        assertTrue(game.avg.tCanvasDelta.isWipe());
        game.frames(600);
        assertEquals("[w1, w2, k, wiped]", game.log());
    }

    @Test
    public void delayedCommandsRunOnTimeOrWhenTheMessageMovesOn() throws Exception {
        Game game = Game.play("#delay 500\n#layer set a bg1 0 0 1.0 255 0 nosync\nFirst\n*\n"
                + "#delay 5000\n#layer set b bg1 0 0 1.0 255 0 nosync\nSecond\n*\n");
        assertFalse(game.avg.tCanvasDelta.layerMap.containsKey("a"));
        game.frames(500);
        assertTrue(game.avg.tCanvasDelta.layerMap.containsKey("a"));
        game.tap();
        game.tap();
        assertEquals("Second", game.text());
        assertFalse(game.avg.tCanvasDelta.layerMap.containsKey("b"));
        // The 5000 delay is cut short when this tap leaves Second.
        game.tap();
        assertTrue(game.avg.tCanvasDelta.layerMap.containsKey("b"));
    }

    @Test
    public void operatorPriority() throws Exception {
        TScript script = Game.play("").avg.tScript;
        // 1|1^1 is true only if ^ binds tighter than | (1|0, not (1|1)^1=0), and 1^3&2 is 3 only
        // if & binds tighter than ^ (1^2, not 2&2=2); -7/2=-3 shows division truncating toward
        // zero.
        assertTrue(script.checkExpression("1|1^1"));
        assertEquals(3, script.getExpression("1^3&2"));
        assertEquals(14, script.getExpression("2+3*4"));
        assertEquals(9, script.getExpression("(1+2)*3"));
        assertEquals(5, script.getExpression("10-2-3"));
        assertEquals(-6, script.getExpression("3*-2"));
        assertEquals(-3, script.getExpression("-7/2"));
        assertEquals(1, script.getExpression("1<2&&2<=2"));
        assertEquals(1, script.getExpression("0||!0"));
        assertEquals(-1, script.getExpression("~0"));
    }

    @Test
    public void nestedIfBlocks() throws Exception {
        // The false outer #if skips its whole inner block, inner #endif included, to reach its own
        // #else.
        Game game = Game.play("#if 1\n#if 0\n#log no1\n#else\n#log yes1\n#endif\n#log yes2\n#else\n#log no2\n#endif\n"
                + "#if 0\n#if 1\n#log no3\n#endif\n#log no4\n#else\n#log yes3\n#endif\n");
        assertEquals("[yes1, yes2, yes3]", game.log());
    }
}
