package net.torrario.avg.mml_gp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.time.Duration;

/**
 * Drives the app as a user would: it writes game files into the files folder, launches Avg,
 * steps its frames and taps.
 */
class Game {
    /** Frames also take real time, so that downloads and the content server keep up. */
    static boolean realTime;
    Avg avg;
    private ActivityController<Avg> controller;
    private static Game running;
    private Canvas display;

    /**
     * Writes text as the files folder's file path, which TStorage reads before the assets.
     */
    static void file(String path, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Launches the app; a game this test launched before is closed first, as only one runs at a
     * time.
     */
    static Game launch() {
        if (running != null && running.avg.getApplication() == RuntimeEnvironment.getApplication())
            running.close();
        // Vsync comes with the frames' own time, as on a device, and does not move the clock on.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        Game game = new Game();
        game.controller = Robolectric.buildActivity(Avg.class).setup();
        game.avg = game.controller.get();
        game.frames(20);
        running = game;
        return game;
    }

    /**
     * Launches the app with script as initial.src, taps Start and runs until the script waits.
     */
    static Game play(String script) throws IOException {
        file("script/initial.src", script);
        Game game = launch();
        game.tapCanvas(400, 305);
        game.frames(100);
        return game;
    }

    /**
     * Closes the app, as a user leaving it would.
     */
    void close() {
        if (running == this)
            running = null;
        if (!avg.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Runs ms of frames. As a device's display would, it draws the window after every frame in
     * which something changed.
     */
    void frames(long ms) {
        View root = avg.getWindow().getDecorView();
        if (display == null)
            display = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            if (realTime)
                pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            if (root.isDirty())
                root.draw(display);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The screen as the display shows it now.
     */
    Bitmap screen() {
        View root = avg.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Taps at canvas point x, y and runs a few frames.
     */
    void tapCanvas(int x, int y) {
        TScreenStatus s = avg.tScreenStatus;
        float vx = s.left + x * s.magnification, vy = s.top + y * s.magnification;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0);
        avg.getWindow().getDecorView().dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, vx, vy, 0);
        avg.getWindow().getDecorView().dispatchTouchEvent(up);
        frames(50);
    }

    /**
     * Taps the middle of the message window.
     */
    void tap() {
        tapCanvas(400, 380);
    }

    /**
     * Taps until the message window shows text containing part, at most 20 taps.
     */
    String tapTo(String part) {
        for (int i = 0; i < 20 && !text().contains(part); i++) {
            tap();
            frames(500);
        }
        return text();
    }

    /**
     * The backlog, as [entry, entry].
     */
    String log() {
        return avg.tlog.text.toString();
    }

    String text() {
        return avg.tMessage.meswin.getText();
    }

    /**
     * Chooses a game-menu item as the menu offers it; false when the menu is off.
     */
    boolean menu(String title) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(avg);
        avg.onCreateOptionsMenu(menu);
        if (!avg.onPrepareOptionsMenu(menu))
            return false;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return avg.onOptionsItemSelected(menu.getItem(i));
        return false;
    }

    /**
     * Gives Robolectric's media player the length of each sound that ships, read from its WAV
     * header, as a device's player would find it.
     */
    static void sounds() throws IOException {
        Path assets = Paths.get("src/main/assets");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path path : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".snd"))::iterator)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache, assets.relativize(path).toString()).getPath()),
                        new ShadowMediaPlayer.MediaInfo(wavLength(path.toString()), 0));
        }
    }

    private static int wavLength(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(28);
            int byteRate = Integer.reverseBytes(file.readInt());
            return (int) ((file.length() - 44) * 1000 / byteRate);
        } catch (IOException e) {
            return 1000;
        }
    }
}
