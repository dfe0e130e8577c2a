/*
 * A mutable integer x, y pair; new TPoint() is (0, 0).
 */
package net.torrario.avg.mml_gp;

public class TPoint {
    public int x, y;

    public TPoint() {
    }

    public TPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
