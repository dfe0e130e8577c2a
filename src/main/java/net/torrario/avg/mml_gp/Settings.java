package net.torrario.avg.mml_gp;

/**
 * The game's fixed settings.
 */
public class Settings {
    /** Background and CG files end in .img. */
    public boolean fileExtIsImg = true;
    public int staffRollColor = 0xffffffff;
    /** 0: a save resumes at the start of the message block; otherwise after it. */
    public int scriptLoadType = 0;
    public int localFlagSize = 100;
    public boolean adultMode = false;
    /** Width of the script's coordinate space. */
    public int scriptWidth = 800;
    /** Size of the drawing canvas. */
    public int canvasWidth = 800, canvasHeight = 450;
    /** The content server; it runs on this machine. */
    public String contentServer = System.getProperty("avg.contentServer", "http://localhost:8765/");
    public boolean debug = false;
    /** Record the chosen options in the select flags. */
    public boolean selectFlag = true;
}
