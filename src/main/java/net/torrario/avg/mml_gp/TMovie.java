package net.torrario.avg.mml_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.IOException;

/**
 * Plays movie/NAME.mp4 over the scene; its end, or a tap, resumes the script.
 */
public class TMovie implements MediaPlayer.OnCompletionListener {
    private Avg avg;
    private VideoView view;

    public TMovie(Context context) {
        avg = (Avg) context;
        view = new VideoView(context);
        avg.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        view.setOnCompletionListener(this);
    }

    /**
     * A movie that is not there is logged and the script goes on.
     */
    public void play(String name) {
        try {
            view.setVideoPath(avg.tstorage.getPath("movie/" + name + ".mp4"));
        } catch (IOException e) {
            LogUtil.log("movie not found:" + name);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.start();
        avg.setPhase(23);
    }

    public void stop() {
        view.stopPlayback();
        view.setVisibility(View.GONE);
        avg.setPhase(10);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }
}
