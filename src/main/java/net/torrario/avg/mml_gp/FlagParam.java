package net.torrario.avg.mml_gp;

/**
 * A flag reference from TScript.analysisFlag: type 0 global, 1 title menu, 2 local, 3 local w, 4
 * value (index holds the value itself).
 */
public class FlagParam {
    public int type;
    public int index;
}
