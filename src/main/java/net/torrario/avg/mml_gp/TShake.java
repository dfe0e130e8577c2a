package net.torrario.avg.mml_gp;

/**
 * A shake: a sine offset of amplitude vertical with period vinterval ms on y, and of amplitude
 * horizontal with period hinterval ms on x. It lasts repeat periods of the longer interval;
 * repeat 0 shakes until cleared and is marked by endTime == startTime.
 */
public class TShake {
    public int vertical, horizontal, vinterval, hinterval;
    public long startTime, endTime;
    private boolean action;

    public void set(int vertical, int horizontal, int vinterval, int hinterval, int repeat, long start) {
        this.vertical = vertical;
        this.horizontal = horizontal;
        this.vinterval = vinterval;
        this.hinterval = hinterval;
        startTime = start;
        endTime = start + (long) repeat * Math.max(vinterval, hinterval);
        action = true;
    }

    /**
     * Null when idle. While shaking it returns the offset at t; once the time is over it returns
     * (0,0) and stops.
     */
    public TPoint get(long t) {
        if (!action)
            return null;
        if (endTime != startTime && t >= endTime) {
            action = false;
            return new TPoint();
        }
        return new TPoint(wave(horizontal, hinterval, t), wave(vertical, vinterval, t));
    }

    private int wave(int amplitude, int interval, long t) {
        if (interval <= 0)
            return 0;
        return (int) Math.round(amplitude * Math.sin(2 * Math.PI * (t - startTime) / interval));
    }

    public void clear() {
        action = false;
    }

    public boolean isAction() {
        return action;
    }
}
