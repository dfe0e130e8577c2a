/*
 * Plays scripts with sound commands after Game.sounds and checks the tmediaplayer channels as the
 * tests index them, 0 for bgm, 1 for se and 5 for voice. Alongside the channels, the tests follow
 * the log as frames pass, the voice mode preference, and the hold that a movie puts on the script.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class SoundTest {
    @Test
    public void bgmSeAndVoicePlayAndTheirWaitsEndWithTheSound() throws Exception {
        Game.sounds();
        Game game = Game.play("#bgm theme\n#se click 3\n#voice v001\n#log started\n#se wait\n#log sewait\n"
                + "#voice v001\n#voice wait\n#log voicewait\n#bgm stop 500\n#log stopping\n");
        assertTrue(game.avg.tmediaplayer.isPlaying(0));
        assertTrue(game.avg.tmediaplayer.getPlayer(0).isLooping());
        assertTrue(game.avg.tmediaplayer.isPlaying(5));
        // After 600 the #se wait still holds, and it ends before 1000.
        game.frames(600);
        assertEquals("[started]", game.log());
        assertTrue(game.avg.tmediaplayer.isPlaying(1));
        game.frames(400);
        assertEquals("[started, sewait]", game.log());
        game.frames(600);
        assertEquals("[started, sewait, voicewait, stopping]", game.log());
        // #bgm stop 500 lets the script go on at once while the bgm fades; it stops within 600 and
        // clears the saved BGM name.
        assertTrue(game.avg.tmediaplayer.isPlaying(0));
        game.frames(600);
        assertFalse(game.avg.tmediaplayer.isPlaying(0));
        assertEquals(null, game.avg.localdata.script.getBGM());
    }

    @Test
    public void voiceStaysOffWithVoiceModeOffAndAMissingSoundIsHarmless() throws Exception {
        Game.sounds();
        Game game = Game.play("#se nothing\n#log next\n");
        assertEquals("[next]", game.log());
        // With voice mode off, channel 5 stays silent, yet the voice name is still kept in tlog
        // for the message.
        game.avg.getSharedPreferences("globaldata", Context.MODE_PRIVATE).edit().putBoolean("voicemode", false).commit();
        Game off = Game.play("#voice v001\nHello\n*\n");
        assertFalse(off.avg.tmediaplayer.isPlaying(5));
        assertEquals("v001", off.avg.tlog.voice.get(0));
    }

    @Test
    public void aMovieHoldsTheScriptUntilItEndsOrATap() throws Exception {
        Game.file("movie/op.mp4", "movie");
        Game game = Game.play("#movie op\n#log ended\n#movie op\n#log tapped\n#movie none\n#log missing\n");
        // The movie holds phase 23; completion ends the first movie, a tap ends the second, and
        // the missing none is passed over.
        assertEquals(23, game.avg.getPhase());
        VideoView view = find((ViewGroup) game.avg.findViewById(android.R.id.content));
        assertTrue(view.getVisibility() == View.VISIBLE);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        game.frames(100);
        assertEquals("[ended]", game.log());
        game.tap();
        game.frames(100);
        assertEquals("[ended, tapped, missing]", game.log());
    }

    /**
     * Looks only at the direct children of group and gives null when none of them is a VideoView.
     */
    private static VideoView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof VideoView)
                return (VideoView) group.getChildAt(i);
        return null;
    }
}
