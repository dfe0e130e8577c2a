/*
 * Keeps one MediaPlayer per channel in players, with loops holding how many plays are left on each
 * channel. play first releases whatever the channel holds, then opens, prepares and starts a new
 * player synchronously. Fades run on the main thread's Handler and lower the volume step by step
 * until the channel is released. The voice channel reads its volume from the environment settings
 * each time play is called.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Sound channels: 0 BGM, 1 SE, 5 voice. A loop count of 0 repeats without end.
 */
public class TMediaPlayer {
    private static final int Channels = 6;
    private static final int FadeStep = 50;
    private Avg avg;
    private MediaPlayer[] players = new MediaPlayer[Channels];
    private int[] loops = new int[Channels];
    private Handler handler = new Handler(Looper.getMainLooper());

    public TMediaPlayer(Context context) {
        avg = (Avg) context;
    }

    /**
     * Plays file on channel, replacing what plays there; callers pass fade false. A sound that
     * cannot be opened is logged and not played.
     */
    public void play(final int channel, String file, boolean fade, int loop) {
        // Releasing the old player first keeps at most one live player per channel.
        stop(channel, true);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(avg.tstorage.getPath(file));
            // Loop 0 is left to MediaPlayer's own looping. Any other count is handled by the
            // completion listener below.
            player.setLooping(loop == 0);
            loops[channel] = loop;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // With loop 3, the first two completions count down to 2 and 1 and restart the
                    // sound, and the third reaches 0 and lets it end.
                    if (--loops[channel] > 0)
                        mp.start();
                }
            });
            if (channel == 5) {
                float volume = avg.globaldata.environment.getVoiceVolume() / 100f;
                player.setVolume(volume, volume);
            }
            player.prepare();
            player.start();
            // The player is stored only after start succeeds, so a player that failed is never
            // left in the array.
            players[channel] = player;
        } catch (IOException | RuntimeException e) {
            LogUtil.log("sound not played:" + file + " " + e);
            player.release();
        }
    }

    public void playVoice(String name) {
        play(5, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 1);
    }

    /**
     * Stops the channel at once.
     */
    public void stop(int channel, boolean now) {
        if (players[channel] != null) {
            players[channel].release();
            players[channel] = null;
        }
    }

    /**
     * Fades the channel out over fadeTime ms, then stops it.
     */
    public void stop(final int channel, final int fadeTime) {
        // The player is captured now so the fade can tell whether the channel has since been
        // replaced.
        final MediaPlayer player = players[channel];
        if (player == null)
            return;
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If play or stop has changed the channel meanwhile, this fade ends quietly.
                if (players[channel] != player)
                    return;
                // Volume falls in a straight line with time: with fadeTime 1000, it is 0.75 at 250
                // ms and 0.5 at 500 ms.
                float volume = 1f - (float) (SystemClock.uptimeMillis() - start) / fadeTime;
                if (volume <= 0) {
                    stop(channel, true);
                    return;
                }
                player.setVolume(volume, volume);
                // The fade re-checks every FadeStep ms until the volume reaches 0.
                handler.postDelayed(this, FadeStep);
            }
        });
    }

    public boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].isPlaying();
    }

    public MediaPlayer getPlayer(int channel) {
        return players[channel];
    }
}
