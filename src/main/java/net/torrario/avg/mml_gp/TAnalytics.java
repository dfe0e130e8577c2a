package net.torrario.avg.mml_gp;

import android.content.Context;

/**
 * Stand-in for the analytics service, which cannot be reached here: it only logs the event.
 */
public class TAnalytics {
    public static void tracking(String event, Context context) {
        LogUtil.log("tracking:" + event);
    }
}
