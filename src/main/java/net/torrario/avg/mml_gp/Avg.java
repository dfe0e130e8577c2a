package net.torrario.avg.mml_gp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's activity: it creates every part, runs a frame about every 16 ms and routes taps by
 * phase. Phases: 1 title, 5 memory replay ended, 10 running, 11 message, 12 key wait, 13 SE wait,
 * 14 voice wait, 20 map, 21 general map, 22 staff roll, 23 movie, 24 download, 25 dialog,
 * 30 select shown, 43 load the script named by the status name, 46 select done, 47 fetch that
 * script from the content server, 48 fetching, 51 #wait, 52 #wait2.
 */
public class Avg extends Activity {
    private static final int FrameTime = 16;
    private static final int MenuSkip = 1, MenuAuto = 2, MenuHide = 3;
    public Settings settings;
    public LocalData localdata;
    public GlobalData globaldata;
    public TStorage tstorage;
    public TScreenStatus tScreenStatus;
    public Typeface typeface;
    public TCanvasDelta tCanvasDelta;
    public TMessage tMessage;
    public TSelect tSelect;
    public TKey tKey;
    public TLog tlog;
    public TSaveLoad tSaveLoad;
    public TMediaPlayer tmediaplayer;
    public TMovie tmovie;
    public TStaffRoll tStaffRoll;
    public TMap tMap;
    public TGeneralMap tGeneralMap;
    public TTitleMenu ttitlemenu;
    public Authentication authentication;
    public AlbumData albumdata;
    public TDownloadFiles2 tDownloadFiles2;
    public TDebug tDebug;
    public TScript tScript;
    public long currentTime;
    public boolean debugFlag;
    private int phase, phaseStack;
    private boolean skipFlag, autoFlag, mesOffFlag, memorymodeFlag;
    private boolean gameMenuEnabled = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable frame = new Runnable() {
        @Override
        public void run() {
            frame();
            handler.postDelayed(this, FrameTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings();
        debugFlag = settings.debug;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        tScreenStatus = new TScreenStatus();
        tScreenStatus.setSize(settings, metrics.widthPixels, metrics.heightPixels);
        typeface = Typeface.DEFAULT;
        localdata = new LocalData(settings.localFlagSize);
        globaldata = new GlobalData(this);
        tstorage = new TStorage(this);
        authentication = new Authentication(this);
        albumdata = new AlbumData(tstorage);
        tlog = new TLog();
        tKey = new TKey();
        // Views stack in creation order: the scene first.
        tCanvasDelta = new TCanvasDelta(this);
        tCanvasDelta.initialize();
        tMessage = new TMessage(this);
        tSelect = new TSelect(this);
        tCanvasDelta.initializeIconView();
        if (debugFlag)
            tDebug = new TDebug(this);
        tSaveLoad = new TSaveLoad(this);
        tmediaplayer = new TMediaPlayer(this);
        tmovie = new TMovie(this);
        tStaffRoll = new TStaffRoll(this);
        tMap = new TMap(this);
        tGeneralMap = new TGeneralMap(this);
        ttitlemenu = new TTitleMenu(this);
        tDownloadFiles2 = new TDownloadFiles2(this);
        setPhase(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(frame);
    }

    /**
     * The sound stops with the game.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSound();
    }

    /**
     * One frame: the script runs in the running phase, the other phases wait for their part, then
     * a tap made since the last frame is handled and the scene moves on.
     */
    private void frame() {
        currentTime = SystemClock.uptimeMillis();
        if (tScript != null)
            tScript.tickDelay(currentTime);
        switch (phase) {
            case 5:
                setPhase(1);
                break;
            case 10:
                if (!tCanvasDelta.isWipe())
                    tScript.tick(currentTime);
                break;
            case 11:
                tMessage.tick(currentTime);
                break;
            case 12:
                if (skipFlag)
                    endKeyWait();
                break;
            case 13:
                if (!tmediaplayer.isPlaying(1))
                    setPhase(10);
                break;
            case 14:
                if (!tmediaplayer.isPlaying(5))
                    setPhase(10);
                break;
            case 22:
                tCanvasDelta.invalidate();
                if (tStaffRoll.isEnd())
                    setPhase(10);
                break;
            case 43:
                loadStatusScript();
                break;
            case 46:
                setPhase(10);
                break;
            case 47:
                setPhase(48);
                tDownloadFiles2.fetch(localdata.script.getStatus().getName());
                break;
            case 51:
                if (skipFlag || System.currentTimeMillis() >= tScript.scriptWaitTimer)
                    setPhase(10);
                break;
            case 52:
                if (System.currentTimeMillis() >= tScript.scriptWaitTimer)
                    setPhase(10);
                break;
        }
        if (tKey.pressed) {
            tKey.clearKeyCode();
            tap(tKey.x, tKey.y);
        }
        tCanvasDelta.tick();
    }

    /**
     * Loads the script named by the status name, given as script/NAME.src or as NAME.
     */
    private void loadStatusScript() {
        String name = localdata.script.getStatus().getName().replaceFirst("^script/", "").replaceFirst("\\.src$", "");
        if (tScript.nextScript(name))
            setPhase(10);
        else {
            cleanScript();
            setPhase(1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            tKey.press(event.getX(), event.getY());
        return true;
    }

    /**
     * Handles a tap at view coordinates sx, sy by phase.
     */
    private void tap(float sx, float sy) {
        int x = (int) ((sx - tScreenStatus.left) / tScreenStatus.magnification);
        int y = (int) ((sy - tScreenStatus.top) / tScreenStatus.magnification);
        if (mesOffFlag) {
            setMesOffFlag(false);
            return;
        }
        switch (phase) {
            case 1:
                int button = ttitlemenu.getButton(x, y);
                if (button == 0)
                    startGame();
                else if (button == 1)
                    continueGame();
                break;
            case 11:
                tMessage.tap();
                break;
            case 12:
                endKeyWait();
                break;
            case 20:
                tMap.end();
                break;
            case 21:
                tGeneralMap.tap(x, y);
                break;
            case 23:
                tmovie.stop();
                break;
            case 51:
                setPhase(10);
                break;
        }
    }

    private void endKeyWait() {
        tMessage.meswin.setKeyWaitEx(false);
        setPhase(10);
    }

    /**
     * Start on the title: runs script/initial.src.
     */
    public void startGame() {
        cleanScript();
        tScript = new TScript(this);
        tScript.loadInitialScript();
        tMessage.meswin.setMode(0);
        setPhase(10);
    }

    /**
     * Continue on the title: resumes the save in slot 0.
     */
    public void continueGame() {
        cleanScript();
        tScript = new TScript(this);
        if (tSaveLoad.load(0))
            setPhase(10);
    }

    /**
     * Ends the game being played: the scene, the window, the sound and the local data are cleared.
     */
    public void cleanScript() {
        setSkipFlag(false);
        setAutoFlag(false);
        setMesOffFlag(false);
        tCanvasDelta.setIconMode(0);
        tCanvasDelta.clearLayers();
        tSelect.setVisibility(View.INVISIBLE);
        tMessage.meswin.clearString();
        tMessage.meswin.setVisible(false);
        tMessage.meswin.setKeyWait(false);
        tMessage.meswin.setKeyWaitEx(false);
        stopSound();
        localdata = new LocalData(settings.localFlagSize);
        gameMenuEnabled = true;
    }

    /**
     * Stops the BGM, SE and voice channels.
     */
    private void stopSound() {
        tmediaplayer.stop(0, true);
        tmediaplayer.stop(1, true);
        tmediaplayer.stop(5, true);
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
        tCanvasDelta.invalidate();
    }

    /**
     * Keeps the current phase for the fetch of phase 47 to return to.
     */
    public void setPhaseStack() {
        phaseStack = phase;
    }

    public int getPhaseStack() {
        return phaseStack;
    }

    public boolean getSkipFlag() {
        return skipFlag;
    }

    public void setSkipFlag(boolean skipFlag) {
        this.skipFlag = skipFlag;
    }

    public boolean isSkip() {
        return skipFlag;
    }

    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
    }

    public boolean isAuto() {
        return autoFlag;
    }

    public boolean isMemorymodeFlag() {
        return memorymodeFlag;
    }

    /**
     * Hide window: the message window is hidden until the next tap.
     */
    public void setMesOffFlag(boolean mesOffFlag) {
        this.mesOffFlag = mesOffFlag;
        tMessage.meswin.setAlpha(mesOffFlag ? 0 : 1);
        tSelect.setAlpha(mesOffFlag ? 0 : 1);
    }

    public boolean isMesOffFlag() {
        return mesOffFlag;
    }

    public boolean isSelectFlag() {
        return settings.selectFlag;
    }

    public void setGameMenuEnabled(boolean enabled) {
        gameMenuEnabled = enabled;
    }

    public void startKeyWait() {
        setPhase(12);
    }

    public void startSEWait() {
        setPhase(13);
    }

    public void startVoiceWait() {
        setPhase(14);
    }

    /**
     * Asks the store whether the game is bought and keeps the answer.
     */
    public void avgAuthentication() {
        authentication.bought = StoreBilling.isBought();
        authentication.save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MenuSkip, Menu.NONE, "Skip");
        menu.add(Menu.NONE, MenuAuto, Menu.NONE, "Auto");
        menu.add(Menu.NONE, MenuHide, Menu.NONE, "Hide window");
        return true;
    }

    /**
     * The game menu shows only in a game, and not while a script has it off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return gameMenuEnabled && tScript != null && phase != 1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MenuSkip:
                setAutoFlag(false);
                setSkipFlag(!skipFlag);
                tCanvasDelta.setIconMode(skipFlag ? 1 : 0);
                return true;
            case MenuAuto:
                setSkipFlag(false);
                setAutoFlag(!autoFlag);
                tCanvasDelta.setIconMode(autoFlag ? 2 : 0);
                return true;
            case MenuHide:
                setMesOffFlag(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
