/*
 * Checks purchase checks, the store dialog and downloads against StoreBilling and a ContentServer
 * on localhost. serve writes files into a temporary folder and sets avg.contentServer to the
 * server's address, and until lets the download threads run in real time. After each test, stop
 * resets the static bought flag, stops the server and clears the property, so that none of them
 * carries into the next test.
 */
package net.torrario.avg.mml_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp")
public class StoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    @After
    public void stop() {
        // bought is static in StoreBilling, so a true left by one test would reach the next.
        StoreBilling.setBought(false);
        if (server != null)
            server.stop();
        System.clearProperty("avg.contentServer");
    }

    /**
     * Serves a folder holding the given files, each path followed by its text.
     */
    private void serve(String... files) throws Exception {
        // files alternates path and text, so an odd count fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder.getRoot(), files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
        }
        // Port 0 lets the system pick a free port, which getPort then reads back.
        server = new ContentServer(folder.getRoot(), 0);
        System.setProperty("avg.contentServer", "http://localhost:" + server.getPort() + "/");
    }

    /**
     * Runs frames until the phase is phase, giving the download threads real time.
     */
    private static void until(Game game, int phase) throws Exception {
        // Runs at most 500 rounds of a 10 ms sleep, about 5 s, then returns even if the phase is
        // not reached, leaving the assertions to fail.
        for (int i = 0; i < 500 && game.avg.getPhase() != phase; i++) {
            Thread.sleep(10);
            game.frames(16);
        }
    }

    @Test
    public void theStoreAnswersUnpaidAndTheDialogsBuyLeavesItUnpaid() throws Exception {
        Game game = Game.play("#buycheck game android\n#if b==0 unpaid\n#log paid\n#label unpaid\n#log unpaid\n#storedialog\n"
                + "#if b==0 still\n#log paid\n#label still\n#log closed\n");
        assertEquals("[unpaid]", game.log());
        assertEquals(25, game.avg.getPhase());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button closes the dialog without buying, so b stays 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.frames(100);
        assertEquals("[unpaid, closed]", game.log());
        assertFalse(game.avg.authentication.bought);
        StoreBilling.setBought(true);
        // After setBought(true), b reads 1, and #clearboughtflag sets it back to 0.
        Game bought = Game.play("#buycheck game android\n#if b==1 paid\n#log unpaid\n#label paid\n#log paid\n#clearboughtflag\n#if b==0 cleared\n#log notcleared\n#label cleared\n#log cleared\n");
        assertEquals("[paid, cleared]", bought.log());
    }

    @Test
    public void downloadsFetchTheListedFilesAndCountThem() throws Exception {
        serve("script/more.src", "#log more\n", "img/extra.img", "x");
        // d counts the downloaded files; both served files arrive, so it is 2.
        Game game = Game.play("#downloadfiles\n#if d==2 two\n#log other\n#label two\n#next more\n");
        until(game, 10);
        game.frames(100);
        assertEquals("[more]", game.log());
        assertTrue(game.avg.tstorage.getFile("img/extra.img").exists());
    }

    @Test
    public void aSelectOnlyTheServerHoldsIsFetchedAndRun() throws Exception {
        serve("script/far.src", "#log far\n");
        Game game = Game.play("#select stay far\nStay\nFar\n#label stay\n#log stayed\n");
        game.tapCanvas(400, 257);
        until(game, 10);
        game.frames(100);
        assertEquals("[far]", game.log());
    }

    @Test
    public void aServerThatDoesNotAnswerIsReportedAndTheScriptGoesOn() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 gives a port that nothing listens on, so the
        // download fails and d stays 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("avg.contentServer", "http://localhost:" + port + "/");
        Game game = Game.play("#downloadfiles\n#if d==0 none\n#label none\n#log none\n");
        until(game, 10);
        game.frames(100);
        assertEquals("[none]", game.log());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("download failed:"));
    }
}
