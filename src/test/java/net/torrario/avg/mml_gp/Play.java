package net.torrario.avg.mml_gp;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command: launches Avg under Robolectric and plays it as a user would. -Dsteps is a
 * space-separated list of tap (the message window), tap:X,Y (a canvas point), menu:TITLE (a game
 * menu item) and wait:MS; after the launch and each step it prints the messages that showed and
 * writes the screen to -Dout (target/play)/stepN.png. -Dscript=FILE plays FILE as initial.src. The content server stand-in serves
 * stubs/content on this machine meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class Play {
    @Test
    public void play() throws IOException {
        File out = new File(System.getProperty("out", "target/play"));
        out.mkdirs();
        ContentServer server = new ContentServer(new File("stubs/content"), 8765);
        Game.sounds();
        Game.realTime = true;
        try {
            if (System.getProperty("script") != null)
                Game.file("script/initial.src", new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), "UTF-8"));
            Game game = Game.launch();
            int printed = show(game, 0, out, 0, "launch");
            String[] steps = System.getProperty("steps", "").trim().split("\\s+");
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                if (step.equals("tap"))
                    game.tap();
                else if (step.startsWith("tap:"))
                    game.tapCanvas(Integer.parseInt(step.substring(4).split(",")[0]), Integer.parseInt(step.split(",")[1]));
                else if (step.startsWith("menu:"))
                    System.out.println(game.menu(step.substring(5).replace('_', ' ')) ? "menu " + step.substring(5) : "menu is off");
                else if (step.startsWith("wait:"))
                    game.frames(Long.parseLong(step.substring(5)));
                game.frames(600);
                printed = show(game, printed, out, i + 1, step);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the log entries after printed and the screen's state, and writes the screen.
     */
    private int show(Game game, int printed, File out, int no, String step) throws IOException {
        System.out.println("== step " + no + " " + step + " (phase " + game.avg.getPhase() + ")");
        for (; printed < game.avg.tlog.text.size(); printed++)
            System.out.println(game.avg.tlog.text.get(printed));
        Bitmap bitmap = game.screen();
        try (FileOutputStream stream = new FileOutputStream(new File(out, "step" + no + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return printed;
    }
}
