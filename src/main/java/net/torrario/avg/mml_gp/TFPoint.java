/*
 * A mutable pair of float coordinates; both start at 0.
 */
package net.torrario.avg.mml_gp;

public class TFPoint {
    public float x, y;
}
