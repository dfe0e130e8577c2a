package net.torrario.avg.mml_gp;

/**
 * Holds a tap until the next frame handles it.
 */
public class TKey {
    public boolean pressed;
    public float x, y;

    public void press(float x, float y) {
        pressed = true;
        this.x = x;
        this.y = y;
    }

    /**
     * Drops a tap made before the message now shown.
     */
    public void clearKeyCode() {
        pressed = false;
    }
}
