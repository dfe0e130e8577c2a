/*
 * Runs a line-based game scenario script: tick repeatedly calls analysis, which classifies the
 * line at scriptCounter as blank, comment, #command or message block and advances the counter, and
 * tick then dispatches the result to the Avg context's canvas, message window, media player, flag
 * storage and save system. The current script, scriptCounter and the sync-wait fields are shared
 * across calls, and tick returns early while any recorded wait is still running, so the same line
 * is processed again on a later tick. Commands after #delay go into delayList, which tickDelay or
 * flashDelay run later. #if conditions are split into an operator tree, flattened onto stackTree
 * and evaluated on stackPolish, with operands resolved to flag values by analysisFlag. Each
 * loadScript clears every wait and rebuilds the kidoku table that marks message blocks as read.
 */
package net.torrario.avg.mml_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one loaded script at a time in scriptSource; jumps, #next and #call replace it through
 * loadScript, and the caller position of a #call is kept on the stack in localdata.script.
 */
public class TScript {
    /**
     * A script name becomes ScriptPath + name + ScriptExt, so the initial script "initial" is read
     * from "script/initial.src".
     */
    private static final String ScriptPath = "script/", ScriptExt = ".src";
    private static final String BGPath = "bg/", CGPath = "cg/";
    private static final String EVPath = "ev/";
    public static final String VoicePath = "voice";
    public static final String VoiceExt = ".snd";
    public static final String BGMPath = "bgm/";
    public static final String BGMExt = ".snd";
    private static final String SEPath = "se/";
    private static final String SEExt = ".snd";
    /**
     * Flag kinds produced by analysisFlag and dispatched on by getFlag and setFlag; FlagTypeValue
     * carries its value in the index field instead of naming storage.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeLocal2 = 3;
    private static final int FlagTypeValue = 4;
    /**
     * Set by analysis when a '*' line ends a message block; Continue comes from "*+" and, in the
     * novel modes, stops tick appending a newline after the text.
     */
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;
    /**
     * Parallel to ColorValueTable: the name at index i goes with the ARGB value at the same index,
     * so "red" at index 4 pairs with 0xffff0000.
     */
    private static final String[] ColorNameTable = {"black", "blue", "gray", "green", "red", "white", "yellow", "purple", "aqua"};
    private static final int[] ColorValueTable = {0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff};
    /**
     * Parallel to WipeValueTable by index, so "flash" pairs with 1 and "fade" with 2; the values
     * skip some numbers, so a name's index is not its value.
     */
    private static final String[] WipeNameTable = {"flash", "fade", "htblind", "hbblind", "vlblind", "vrblind",
        "ttob", "btot", "ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin", "boxout",
        "rrotate", "lrotate", "scrollup", "scrolldown", "scrollleft", "scrollright",
        "shake", "shakev", "shakeh"};
    private static final int[] WipeValueTable = {1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29, 30, 31};
    private static final int[] excgvx = {0, -200, 200, 0, 0, -30, 30, 0, 0, 0};
    private static final int[] excgvy = {0, 0, 0, -150, 150, 0, 0, -20, 20, -300};
    private static final String[] RandomWipe = {"rule_blind", "rule_y_blind", "rule_center", "rule_y_center",
        "rule_top", "rule_bottom", "rule_right", "rule_right2", "rule_right3", "rule_left", "rule_left2",
        "rule_left3", "rule_circle", "rule_circle2", "rule_circle3", "rule_clock", "rule_clock2", "rule_fractal",
        "rule_kousi", "rule_kousi2", "rule_light", "rule_light2", "rule_rotate"};
    /**
     * Result codes of analysis. ScNone covers a blank line and also a message block that collected
     * no text; the four message codes differ in whether the text replaces or extends the window
     * and whether a key wait follows.
     */
    private static final int ScNone = 0, ScComment = 1, SCommand = 2, ScMessage = 3, ScMessageNoWait = 4, ScMessageAdd = 5, ScMessageAddNoWait = 6;
    private static final String InitialScriptFileName = "initial";
    /**
     * Depth of stackTree and stackPolish; an expression tree with more than 64 nodes would index
     * past the end of these arrays.
     */
    private static final int StackSize = 64;
    private Avg avg;
    /**
     * Absolute deadline in milliseconds, set by #wait and #wait2 to System.currentTimeMillis()
     * plus the command's argument.
     */
    public long scriptWaitTimer;
    private List<String> scriptSource;
    private int scriptCounter; /* 次に読み込むスクリプトの行 */
    private int scriptCounterSave; /* コマンド処理のためにセーブ */
    /**
     * Script name captured at the top of each pass of tick's loop, before analysis runs; with
     * scriptCounterSave it lets save points record the line of the command itself.
     */
    private String scriptNameSave;
    /**
     * Cleared by loadScript and reported by isLoading; no shown code sets it to true.
     */
    private boolean scriptLoadingFlag;
    private int loadErrorCounter;
    private int messageEndCode;
    /**
     * Tokens of the last '#' line, lowercased, with the command name (without '#') at index 0;
     * tick, comLayer and setSelectMenu read their arguments from here.
     */
    private String[] scriptCommand;
    /**
     * Line number, a newline and the raw text of the last command line, kept even when a trailing
     * ';' comment is stripped from the tokens.
     */
    public String analysedScript;
    /**
     * Set by #setselect and passed with the chosen choice's original index to addSelectFlag when a
     * choice is decided.
     */
    public int selectNo;
    /**
     * Per-slot wait flags, seven each; loadScript resets all of them to false.
     */
    private boolean[] moveWait = new boolean[7];
    private boolean[] zoomWait = new boolean[7];
    private boolean[] alphaWait = new boolean[7];
    private boolean animationSet = false;
    /**
     * Set by layer commands that wait; tick returns at its start for as long as the canvas reports
     * a layer action, then clears it.
     */
    private boolean syncWait;
    /**
     * Layer names whose move, scale or opacity animation tick must wait for; a name is removed
     * once its animation has stopped, and tick returns at the first name still animating.
     */
    private List<String> syncWaitMove = new ArrayList<String>();
    private List<String> syncWaitScale = new ArrayList<String>();
    private List<String> syncWaitOpacity = new ArrayList<String>();
    /**
     * Set by "#mes shake wait"; tick holds while the message window is still shaking.
     */
    private boolean mesShakeWait;
    /**
     * Base index of this script's read flags, taken from its #kidoku line; -1 when the script has
     * none, and then no read flags are written.
     */
    private int kidokuOffset;
    /**
     * File extensions for background and CG images; the constructor switches both to ".img" when
     * settings.fileExtIsImg is set.
     */
    private String BGExt = ".jpg", CGExt = ".png";
    /**
     * True from the first #delay until the next message block is shown; while it is set, most
     * commands are queued in delayList instead of running.
     */
    private boolean delayFlag;
    /**
     * Latest #delay argument; it is added to eleps to give the due time of each command queued
     * after it.
     */
    private int delayTime;
    private List<delayClass> delayList = new ArrayList<delayClass>();
    /**
     * Lines of the current message block, filled by analysis and joined with newlines by tick.
     */
    private List<String> scriptmessage = new ArrayList<String>();
    /**
     * Vibration length in milliseconds used for selects and map starts, passed to
     * Vibrator.vibrate.
     */
    private static final int VibrateCount = 500;
    private static final int SaveTitleLength = 18;
    private String loadFileName;
    /**
     * For each '*' line of the script, the index of the line after it, in file order; entry j maps
     * to read flag kidokuOffset + j.
     */
    private int[] kidokuPointerList;
    /**
     * The context must be the Avg activity, because the cast fails with ClassCastException
     * otherwise; settings are read once here, so the image extensions do not follow later changes.
     */
    public TScript(Context context) {
        this.avg = (Avg) context;
        if (this.avg.settings.fileExtIsImg) {
            BGExt = ".img";
            CGExt = ".img";
        }
    }
    /**
     * Records the new name before trying the load, so on failure the status already holds the
     * missing name; nextScript, callScript and returnScript restore the old name themselves.
     */
    public boolean loadScript(String fileName) {
        avg.localdata.script.getStatus().setName(fileName);
        fileName = ScriptPath + fileName + ScriptExt;
        List<String> scriptSource;

        // A null result is treated as a missing file; the current script then stays loaded and its
        // counter is left as it was.
        scriptSource = avg.tstorage.loadScript(fileName);
        if (scriptSource != null) {
            this.scriptSource = scriptSource;
            scriptCounter = 0;
            scriptLoadingFlag = false;
            // Must run after scriptSource is replaced, because it scans the new lines to build the
            // read-flag table.
            initializeKidoku();
            // Clearing every wait stops a wait from the previous script from blocking the first
            // tick of the new one.
            for (int i = 0; i < moveWait.length; i++)
                moveWait[i] = false;
            for (int i = 0; i < zoomWait.length; i++)
                zoomWait[i] = false;
            for (int i = 0; i < alphaWait.length; i++)
                alphaWait[i] = false;
            syncWait = false;
            syncWaitMove.clear();
            syncWaitScale.clear();
            syncWaitOpacity.clear();
            mesShakeWait = false;
            // Only the flag is cleared; commands already queued in delayList stay there for
            // tickDelay or flashDelay.
            delayFlag = false;
            return true;
        }
        else {
            // The toast shows the full path, such as "file not found:script/initial.src".
            Toast.makeText(avg, "file not found:" + fileName, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /**
     * The load result is dropped; on failure a toast appears and the previous script, if any,
     * stays loaded.
     */
    public void loadInitialScript() {
        loadScript(InitialScriptFileName);
    }
    public boolean isLoading() {
        return scriptLoadingFlag;
    }
    /**
     * No range check; a value at or past the script size makes tick return at once.
     */
    public void setScriptCounter(int value) {
        scriptCounter = value;
    }
    public int getScriptCounter() {
        return scriptCounter;
    }
    /**
     * Returns 0 while no script has been loaded.
     */
    public int getScriptSourceSize() {
        return scriptSource != null ? scriptSource.size() : 0;
    }
    /**
     * A queued command from a #delay run: its own copy of the tokens and the eleps value at which
     * tickDelay runs it, computed as delayTime plus eleps when queued.
     */
    private class delayClass {
        private String[] com;
        private long time;
        delayClass(String[] com, long time){
            this.com = new String[com.length];
            System.arraycopy(com, 0, this.com, 0, com.length);
            this.time = time;
        }
    }
    /**
     * Reads from scriptCounter and advances it: blank and comment lines move one line, a '#' line
     * is split into scriptCommand, and any other line starts a message block collected into
     * scriptmessage. Returns one of the Sc codes, which tick switches on.
     */
    private int analysis() {
        int scriptStatus;
        int i, j, k, l, m;
        String str = scriptSource.get(scriptCounter);
        l = str.length();
        char c = '\0';
        // j ends at the first character that is neither a tab nor a space; if every character is
        // blank, j equals the length.
        for (j = 0; j < l; j++) {
            c = str.charAt(j);
            if ('\t' != c && ' ' != c)
                break;
        }
        if (j == l) { /* 全て空白 */
            scriptCounter++;
            return ScNone;
        }
        // A first character of ';' or '.' marks a comment line; nothing in it is read.
        if (';' == c || '.' == c) {
            /* コメント行なので次の行へ行く */
            scriptCounter++;
            return ScComment;
        }
        if ('#' == c) {
            /* スクリプト解析 */
            scriptCommand = null;
            analysedScript = scriptCounter + "\n" + str;
            // Cuts a trailing ';' comment off before tokenizing. Because the first non-blank
            // character is '#', a ';' can never be at index 0 here.
            l = str.indexOf(';');
            if (l > 0)
                str = str.substring(0, l);
            // First pass counts tokens: k starts at 1 and grows at each non-space that follows a
            // space. Only ' ' separates, not tab, and trailing spaces add nothing, so "#se wait "
            // counts 2.
            m = 0; //inSpace
            k = 1; //length
            for (i = j + 1; i < str.length(); i++) {
                if (m != 0) {
                    if (' ' != str.charAt(i)) {
                        k++;
                        m = 0;
                    }
                }
                else if (' ' == str.charAt(i))
                    m = 1;
            }
            scriptCommand = new String[k];

            // Second pass stores each token when the space that ends it is reached, and l moves to
            // the next non-space. Every token is lowercased, so file names, labels and flag
            // operands all reach their handlers in lower case.
            m = 0; //inSpace
            k = 0; //iCommand
            l = j + 1; //i0
            for (i = j + 1; i < str.length(); i++) {
                if (m != 0) {
                    if (' ' != str.charAt(i)) {
                        l = i;
                        m = 0;
                    }
                }
                else if (' ' == str.charAt(i)) {
                    scriptCommand[k] = str.substring(l, i).toLowerCase();
                    k++;
                    m = 1;
                }
            }
            // The last token has no space after it, so it is stored here; when the line ends in a
            // space it was already stored. "#wait 500" yields {"wait", "500"}.
            if (m == 0)
                scriptCommand[k] = str.substring(l, str.length()).toLowerCase();
            //スクリプト行を上へ
            scriptCounter++;
            return SCommand;
        }
        // Message block. A line starting with '*' ends it: "*" waits for a key, "*+" keeps the
        // text on the same line, and "**" appends to the previous message. A line starting with
        // '+' ends it without a key wait, and "++" appends without a wait. A blank line or the end
        // of the file also ends the block.
        scriptmessage.clear();
        scriptStatus = ScMessage;
        // l is the number of lines the message window shows; in the window modes a block longer
        // than this is split.
        l = avg.tMessage.meswin.getWindowLineCount();//line
        i = 0;
        while (scriptCounter < scriptSource.size()) {
            str = scriptSource.get(scriptCounter);
            k = str.length();
            // The code treats j, the index TF.skipSpace returns, as the first non-blank character
            // of the line.
            j = TF.skipSpace(str, 0);
            if (j == k) /* 全て空白 */
                break;
            // A '*' line ends the block; the next character picks the variant. For a lone "*"
            // charAt(j + 1) throws and the catch keeps the normal end with a key wait.
            if ('*' == scriptSource.get(scriptCounter).charAt(j)) {
                /* メッセージの終了 */
                messageEndCode = MessageEndCodeNormal;
                try {
                    str = scriptSource.get(scriptCounter);
                    if ('+' == str.charAt(j + 1))
                        messageEndCode = MessageEndCodeContinue;
                    else if ('*' == scriptSource.get(scriptCounter).charAt(j + 1))
                        scriptStatus = ScMessageAdd;
                } catch (StringIndexOutOfBoundsException e) {
                }
                // scriptCounter still points at the '*' line here; the increment after the loop
                // steps past it.
                break;
            }
            else if ('+' != scriptSource.get(scriptCounter).charAt(j)) {
                /* 先頭行の【】は行数に数えない */
                if (i == 0 && '\u3010' == scriptSource.get(scriptCounter).charAt(j)) {
                    scriptmessage.add(scriptSource.get(scriptCounter++).
                            substring(j, k));
                    continue;
                }
                // The window modes show l lines: a longer block goes on from this line after a key
                // wait.
                if (i == l && avg.tMessage.meswin.isWindowMode())
                    return scriptStatus;
                scriptmessage.add(scriptSource.get(scriptCounter++).
                                        substring(j, k));
                i++;
            }
            else {
                /* + によりキー待ちしない */
                scriptStatus = ScMessageNoWait;
                try {
                    if ('+' == scriptSource.get(scriptCounter).charAt(j+1))
                        scriptStatus = ScMessageAddNoWait;
                } catch (StringIndexOutOfBoundsException e) {
                }
                break;
            }
        }
        // Steps past the terminator line, or past the blank line or end of file that ended the
        // block; at the end of file the counter becomes the size, which tick's end checks stop on.
        scriptCounter++;
        // Happens when the block's first line is itself a terminator, such as a lone "*"; tick
        // then treats the line like a blank one and keeps going.
        if (scriptmessage.size() == 0)
            return ScNone;
        return scriptStatus;
    }
    /**
     * Processes lines until one needs to stop for this frame, such as a message, a wait, a wipe or
     * a BGM command. eleps is passed to layer animations and is the clock that delayed commands
     * are scheduled against.
     */
    public void tick(long eleps) {
        String[] bgmCom = null;
        String[] seCom = null;
        int i, j;
        // Nothing to do once the counter has run past the last line.
        if(scriptCounter >= scriptSource.size())return;
        // Pending waits are checked before any line is read; returning here leaves scriptCounter
        // unchanged, so the same point is retried on the next tick.
        if (syncWait) {
            if (avg.tCanvasDelta.isLayerAction()) {
                return;
            }
            else
                syncWait = false;
        }
        // Removing through the iterator drops finished layers while walking the list; one
        // still-running layer ends the tick and leaves the names after it unchecked.
        for (Iterator<String> it = syncWaitMove.iterator(); it.hasNext(); ) {
            String layer = it.next();
            if (avg.tCanvasDelta.isLayerMove(layer)) {
                return;
            }
            else
                it.remove();
        }
        for (Iterator<String> it = syncWaitScale.iterator(); it.hasNext(); ) {
            String layer = it.next();
            if (avg.tCanvasDelta.isLayerScale(layer)) {
                return;
            }
            else
                it.remove();
        }
        for (Iterator<String> it = syncWaitOpacity.iterator(); it.hasNext(); ) {
            String layer = it.next();
            if (avg.tCanvasDelta.isLayerOpacity(layer)) {
                return;
            }
            else
                it.remove();
        }
        if (mesShakeWait) {
            if (avg.tCanvasDelta.isMessageWindowShake()) {
                return;
            }
            else
                mesShakeWait = false;
        }
        while (true) {
            // Saved before analysis moves the counter, so save points, selects and #next record
            // the line of the command being run rather than the line after it.
            scriptNameSave = avg.localdata.script.getStatus().getName();
            scriptCounterSave = scriptCounter;
            int analysisStatus = analysis();
            if (analysisStatus == SCommand) {//*command
                // During a delay, all commands except delay, fontsize and voice are queued with
                // due time delayTime + eleps and not run now. tickDelay and flashDelay only accept
                // layer, bgm and se, so any other queued command later shows a "delay error"
                // dialog instead of running.
                if (delayFlag && !"delay".equals(scriptCommand[0])
                        && !"fontsize".equals(scriptCommand[0])
                        && !"voice".equals(scriptCommand[0])) {
                    delayList.add(new delayClass(scriptCommand, delayTime + eleps));
                }
                else if ("layer".equals(scriptCommand[0])) {
                    // comLayer returns true when the command should end this tick, for example a
                    // wipe or a layer change that waits.
                    if (comLayer(scriptCommand, eleps))
                        break;
                }
                else if ("face".equals(scriptCommand[0])) {
                    // "#face clear" empties the face window; two more numeric tokens pass a
                    // position, otherwise only the name is used.
                    if ("clear".equals(scriptCommand[1]))
                        avg.tMessage.meswin.setFaceWindow("clear");
                    else {
                        if (scriptCommand.length < 4)
                            avg.tMessage.meswin.setFaceWindow(scriptCommand[1]);
                        else
                            avg.tMessage.meswin.setFaceWindow(scriptCommand[1], TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
                    }
                }
                else if ("bgm".equals(scriptCommand[0])) {
                    /* ループを抜けてから再生する */
                    bgmCom = new String[scriptCommand.length];
                    System.arraycopy(scriptCommand, 0, bgmCom, 0, bgmCom.length);
                    break;
                }
                else if ("se".equals(scriptCommand[0])) {
                    // For "#se wait" any SE remembered earlier in this tick is played first, so
                    // the wait covers that sound, then the wait starts and the tick ends.
                    if ("wait".equals(scriptCommand[1])) {
                        if (seCom != null) {
                            comSE(seCom, 0);
                            seCom = null;
                        }
                        comSE(scriptCommand, 0);
                        break;
                    }
                    else {
                        // Other SE commands are only remembered; a later se in the same tick
                        // overwrites this one, so just the last plays, after the loop.
                        seCom = new String[scriptCommand.length];
                        System.arraycopy(scriptCommand, 0, seCom, 0, seCom.length);
                    }
                } else if("se2".equals(scriptCommand[0])) {
            		// se2 plays the token with ".resogg" added on the same player channel, 1, that
            		// comSE uses; the mode defaults to 1 when no third token is given.
            		int mode=1;
            		if(scriptCommand.length >= 3)mode=TF.strToInt(scriptCommand[2]);
            		String extloop = scriptCommand[1] + ".resogg";
        	    	avg.tmediaplayer.play(1, extloop, false, mode);
        	    	break;
            	}
                else if ("voice".equals(scriptCommand[0])) {
                    // "wait" clears the stored voice before starting the voice wait; otherwise the
                    // name is stored even when it is not played, which happens at zero volume,
                    // with voice mode off, or while skipping. Every voice command ends the tick.
                    if ("stop".equals(scriptCommand[1]))
                        avg.tmediaplayer.stop(5, true);
                    else if ("wait".equals(scriptCommand[1])) {
                        avg.localdata.script.setVoice(null);
                        avg.startVoiceWait();
                    }
                    else {
                        avg.localdata.script.setVoice(scriptCommand[1]);
                        if (avg.globaldata.environment.getVoiceVolume() > 0
                                && avg.globaldata.environment.getVoiceMode()
                                && !avg.isSkip())
                            avg.tmediaplayer.playVoice(scriptCommand[1]);
                    }
                    break;
                }
                else if ("if".equals(scriptCommand[0])) {
                    // With a third token, "#if exp label" jumps when exp is true and otherwise
                    // just goes on. Without it the block form applies: a false condition jumps
                    // past the matching #else or #endif, and a true one runs on until #else sends
                    // it past #endif.
                    if (checkExpression(scriptCommand[1])) {
                        if (scriptCommand.length >= 3) {
                            // A failed jump leaves scriptCounter back on this line, so the tick
                            // ends and the same command is retried on the next tick.
                            if (!gotoLabelorFile(scriptCommand[2]))
                                break;
                        }
                    }
                    else {
                        if (scriptCommand.length < 3)
                            scriptCounter = gotoElse(scriptCounter);
                    }
                }
                else if ("else".equals(scriptCommand[0])) {
                    // Reached only when the true branch of a block #if runs into its #else, so the
                    // else part is skipped to the line after the matching #endif.
                    scriptCounter = gotoEndif(scriptCounter);
                }
                else if (!"endif".equals(scriptCommand[0])) {
                    if ("goto".equals(scriptCommand[0])) {
                        if (!gotoLabelorFile(scriptCommand[1]))
                            break;
                    }
                    else if ("next".equals(scriptCommand[0])) {
                        // The save status gets the script name and line of this #next before
                        // tSaveLoad.save(0) is called; #next2 below does the same without the save
                        // call.
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        // When the next script fails to load, the script is cleaned up and phase 1
                        // is set, the same steps #title uses.
                        if (!nextScript(scriptCommand[1])) {
                            avg.cleanScript();
                            avg.setPhase(1);
                            break;
                        }
                    } else if ("next2".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        if (!nextScript(scriptCommand[1])) {
                            avg.cleanScript();
                            avg.setPhase(1);
                            break;
                        }
                    } else if ("call".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        // The argument is "file" or "file:label": the file is entered as a
                        // subroutine first, then the label is looked up in it. The jump result is
                        // not checked, so a missing label is tried as a file name.
                        String[] p = scriptCommand[1].split(":");
                        if (!callScript(p[0]))
                            break;
                        if (p.length >= 2)
                            gotoLabelorFile(p[1]);
                    } else if ("call2".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        String[] p = scriptCommand[1].split(":");
                        if (!callScript(p[0]))
                            break;
                        if (p.length >= 2)
                            gotoLabelorFile(p[1]);
                    } else if ("return".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        // On a failed return the popped entry is pushed back and the counter
                        // points at this line again, so the tick ends and the return is retried.
                        if (!returnScript())
                            break;
                    } else if ("return2".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        if (!returnScript())
                            break;
                    } else if ("select".equals(scriptCommand[0])) {
                        // Skip and auto are stopped so the player sees the choice, unless
                        // debugFlag is set.
                        if (!avg.debugFlag) {
                            avg.setSkipFlag(false);
                            avg.setAutoFlag(false);
                            avg.tCanvasDelta.setIconMode(0);
                        }
                        vibrate(VibrateCount);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        // Every choice following #select is shown and enabled (~0 sets all bits),
                        // and labels start at token 1, so "#select a b" expects two caption lines
                        // after it and jumps to a or b.
                        if (setSelectMenu(scriptCommand.length - 1, ~0, ~0, 1)) {
                            avg.tSelect.makeSelect(select);
                            avg.setPhase(30); // 選択肢表示
                            break;
                        }
                    } else if ("fselect".equals(scriptCommand[0])) {
                        if (!avg.debugFlag) {
                            avg.setSkipFlag(false);
                            avg.setAutoFlag(false);
                            avg.tCanvasDelta.setIconMode(0);
                        }
                        vibrate(VibrateCount);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        // Tokens 1 and 2 are flag operands whose bits select which choices are
                        // shown and which are enabled; labels start at token 3. With "#fselect f1
                        // f2 a b c" and f1 = 5 (binary 101), choices a and c are shown.
                        if (setSelectMenu(scriptCommand.length - 3, getFlag(analysisFlag(scriptCommand[1])),
                                getFlag(analysisFlag(scriptCommand[2])), 3)) {
                            avg.tSelect.makeSelect(select);
                            avg.setPhase(30); // 選択肢表示
                            break;
                        }
                    } else if ("setselect".equals(scriptCommand[0])) {
                        selectNo = TF.strToInt(scriptCommand[1]);
                    } else if ("map".equals(scriptCommand[0])) {
                        // "map clean" stops skip and auto, records a save position and resets the
                        // general map; the other map subcommands add to it before "map start"
                        // shows it.
                        if ("clean".equals(scriptCommand[1])) {
                            avg.setSkipFlag(false);
                            avg.setAutoFlag(false);
                            avg.tCanvasDelta.setIconMode(0);
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                            avg.tSaveLoad.save(0);
                            avg.tGeneralMap.initialize();
                            System.gc();
                        } else if ("bg".equals(scriptCommand[1]))
                            avg.tGeneralMap.setBG("img/" + scriptCommand[2] + ".img");
                        else if ("set".equals(scriptCommand[1])) {
                            // An item is added only when the expression in token 6 is true; its x
                            // and y are multiplied by canvasScale, and token 7 is optional.
                            if (checkExpression(scriptCommand[6])) {
                                String fname = "img/" + scriptCommand[3] + ".img";
                                avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]),
                                        fname,
                                        (int) (TF.strToInt(scriptCommand[4]) * avg.tScreenStatus.canvasScale),
                                        (int) (TF.strToInt(scriptCommand[5]) * avg.tScreenStatus.canvasScale),
                                        (scriptCommand.length < 8 ? null : scriptCommand[7]));
                            }
                        } else if ("disabled".equals(scriptCommand[1]))
                            avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
                        else if ("enabled".equals(scriptCommand[1]))
                            avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
                        else if ("window".equals(scriptCommand[1]))
                            avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
                                    TF.strToInt(scriptCommand[3]),
                                    TF.strToInt(scriptCommand[4]));
                        else if ("start".equals(scriptCommand[1])) {
                            // Starting the map hides the message window and ends the tick.
                            vibrate(VibrateCount);
                            avg.tMessage.meswin.setVisible(false);
                            avg.tGeneralMap.start();
                            break;
                        }
                    } else if ("map0".equals(scriptCommand[0])) {
                        vibrate(VibrateCount);
                        avg.tMessage.meswin.setVisible(false);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        avg.tMap.start(0);
                        break;
                    } else if ("map1".equals(scriptCommand[0])) {
                        vibrate(VibrateCount);
                        avg.tMessage.meswin.setVisible(false);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        avg.tMap.start(1);
                        break;
                    } else if ("set".equals(scriptCommand[0])) {
                        // Operands go through analysisFlag, so "#set f3 10" stores the literal 10
                        // in local flag 3; a target that is a literal or b, d, p, m or a is
                        // ignored by setFlag.
                        setFlag(analysisFlag(scriptCommand[1]), getFlag(analysisFlag(scriptCommand[2])));
                    } else if ("add".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        // Plain int arithmetic, so a result beyond the int range wraps around.
                        setFlag(flag1, getFlag(flag1) + getFlag(flag2));
                    } else if ("sub".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        setFlag(flag1, getFlag(flag1) - getFlag(flag2));
                    } else if ("mul".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        setFlag(flag1, getFlag(flag1) * getFlag(flag2));
                    } else if ("div".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        // Dividing by zero throws ArithmeticException, which is caught so the
                        // target gets 0: with f1 = 7 and f2 = 0, "#div f1 f2" sets f1 to 0.
                        int quotient = 0;
                        try {
                            quotient = getFlag(flag1) / getFlag(flag2);
                        } catch (Exception e) {
                        }
                        setFlag(flag1, quotient);
                    } else if ("and".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        int f = getFlag(flag1);
                        setFlag(flag1, getFlag(flag2) & f);
                    } else if ("or".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        int f = getFlag(flag1);
                        setFlag(flag1, getFlag(flag2) | f);
                    } else if ("xor".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        int f = getFlag(flag1);
                        setFlag(flag1, getFlag(flag2) ^ f);
                    } else if ("rnd".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        // For a positive n, Math.random() * n truncated gives 0 to n - 1, so an
                        // operand of 6 yields 0..5; an operand of 0 yields 0.
                        setFlag(flag1, (int) (Math.random() * getFlag(flag2)));
                    } else if ("dmg".equals(scriptCommand[0])) {
                        FlagParam flag1 = analysisFlag(scriptCommand[1]);
                        FlagParam flag2 = analysisFlag(scriptCommand[2]);
                        // Adds a random 0..99 to the second operand's value and stores the sum in
                        // the first.
                        setFlag(flag1, (int) (Math.random() * 100.0) + getFlag(flag2));
                    } else if ("setmemory".equals(scriptCommand[0])) {
                        avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
                    } else if ("endmemory".equals(scriptCommand[0])) {
                        // Outside memory mode #endmemory does nothing and the script goes on.
                        if (avg.isMemorymodeFlag()) {
                            avg.cleanScript();
                            avg.setPhase(5);
                            break;
                        }
                    } else if ("wait".equals(scriptCommand[0])) {
                        // The deadline is absolute, so time spent before the phase change counts
                        // toward the wait.
                        scriptWaitTimer = System.currentTimeMillis()
                                + TF.strToInt(scriptCommand[1]);
                        avg.setPhase(51);
                        break;
                    } else if ("wait2".equals(scriptCommand[0])) {
                        scriptWaitTimer = System.currentTimeMillis()
                                + TF.strToInt(scriptCommand[1]);
                        avg.setPhase(52);
                        break;
                    } else if ("keywait".equals(scriptCommand[0])) {
                        avg.startKeyWait();
                        break;
                    } else if ("keywaitex".equals(scriptCommand[0])) {
                        avg.startKeyWait();
                        avg.tMessage.meswin.setKeyWaitEx(true);
                        break;
                    } else if ("vibration".equals(scriptCommand[0])) {
                        if (avg.globaldata.environment.getVibrationMode())
                            vibrate(TF.strToInt(scriptCommand[1]));
                    } else if ("staff".equals(scriptCommand[0])) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                        // The colour defaults to settings.staffRollColor and the time to 180000;
                        // tokens 1 and 2 override them.
                        int color = avg.settings.staffRollColor;
                        int time = 180000;
                        if (scriptCommand.length >= 2)
                            color = TF.strToInt(scriptCommand[1]);
                        if (scriptCommand.length >= 3)
                            time = TF.strToInt(scriptCommand[2]);
                        avg.tStaffRoll.start(color, time);
                        TAnalytics.tracking("staffroll_mml_gp", avg);
                        break;
                    } else if ("movie".equals(scriptCommand[0])) {
                        avg.tmovie.play(scriptCommand[1]);
                        break;
                    } else if ("title".equals(scriptCommand[0])) {
                        avg.cleanScript();
                        avg.setPhase(1);
                        break;
                    } else if ("menu".equals(scriptCommand[0])) {
                        // "enabled" and "on" are synonyms, as are "disabled" and "off"; any other
                        // word leaves the setting unchanged.
                        if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1]))
                            avg.setGameMenuEnabled(true);
                        else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1]))
                            avg.setGameMenuEnabled(false);
                    } else if ("autosave".equals(scriptCommand[0])) {
                        if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1]))
                            avg.localdata.script.setAutoSave(true);
                        else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1]))
                            avg.localdata.script.setAutoSave(false);
                    } else if ("mes".equals(scriptCommand[0])) {
                        if ("on".equals(scriptCommand[1])) {
                            // In mode 1 and not skipping, "on" fades the window in and ends the
                            // tick at once; otherwise it is shown directly.
                            if (avg.tMessage.meswin.getMode() == 1 && !avg.isSkip()) {
                                avg.tMessage.meswin.fadeVisible(true);
                                break;
                            }
                            else
                                avg.tMessage.meswin.setVisible(true);
                        }
                        else if ("off".equals(scriptCommand[1])) {
                            if (avg.tMessage.meswin.getMode() == 1 && !avg.isSkip())
                                avg.tMessage.meswin.fadeVisible(false);
                            else
                                avg.tMessage.meswin.setVisible(false);
                            // Turning the window off also empties its text and the stored message.
                            avg.tMessage.meswin.clearString();
                            avg.localdata.script.setMessage("");
                        }
                        else if ("cr".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.setCR();
                            // The newline is added to the stored message too, so it keeps the same
                            // text the window shows.
                            avg.localdata.script.setMessage(avg.localdata.script.getMessage() + "\n");
                        }
                        else if ("clear".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.clearString();
                            avg.localdata.script.setMessage("");
                        }
                        else if ("shake".equals(scriptCommand[1])) {
                            // "wait" holds later ticks until the window shake ends; "stop" ends
                            // the shake; any other token is the power of a new shake, read with
                            // the four tokens after it, and runs only when the effect setting is
                            // on. While skipping, only mode 0 starts.
                            if("wait".equals(scriptCommand[2]))
                                mesShakeWait = true;
                            else if("stop".equals(scriptCommand[2]))
                                avg.tCanvasDelta.stopMessageWindowShake();
                            else if (avg.globaldata.environment.getEffectMode()) {
                                    int power = TF.strToInt(scriptCommand[2]);
                                    int speed = TF.strToInt(scriptCommand[3]);
                                    int length = TF.strToInt(scriptCommand[4]);
                                    int sub = TF.strToInt(scriptCommand[5]);
                                    int mode = TF.strToInt(scriptCommand[6]);
                                    if (!avg.isSkip() || mode == 0) {
                                        avg.tCanvasDelta.startMessageWindowShake(power, speed, length, sub, mode, eleps);
                                    }
                            }
                        }
                        // Every #mes command ends the tick, even one that changed nothing.
                        break;
                    } else if ("mesmode".equals(scriptCommand[0])) {
                        if ("window".equals(scriptCommand[1])) {
                            // The window modes take an optional frame image number, defaulting to
                            // 0; the novel modes instead clear the stored message.
                            if(scriptCommand.length>2)avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
                            else avg.localdata.script.setFrameImage(0);
                            avg.tMessage.meswin.setMode(0);
                        }
                        else if ("window2".equals(scriptCommand[1])) {
                            if(scriptCommand.length>2)avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
                            else avg.localdata.script.setFrameImage(0);
                            avg.tMessage.meswin.setMode(2);
                        }
                        else if ("novel".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.setMode(1);
                            avg.localdata.script.setMessage("");
                        }
                        else if ("novel1".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.setMode(3);
                            avg.localdata.script.setMessage("");
                        }
                        else if ("novel2".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.setMode(4);
                            avg.localdata.script.setMessage("");
                        }
                        else if ("novel3".equals(scriptCommand[1])) {
                            avg.tMessage.meswin.setMode(5);
                            avg.localdata.script.setMessage("");
                        }
                        break;
                    } else if ("fontsize".equals(scriptCommand[0])) {
                        // "default" passes size 0; any other token is parsed as the size.
                        if ("default".equals(scriptCommand[1]))
                            avg.tMessage.meswin.setFontSize(0);
                        else
                            avg.tMessage.meswin.setFontSize(TF.strToInt(scriptCommand[1]));
                        break;
                    } else if ("savetitle".equals(scriptCommand[0])) {
                        avg.localdata.script.setSaveTitle(scriptCommand[1]);
                    } else if ("offskip".equals(scriptCommand[0])) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                    } else if ("album".equals(scriptCommand[0])) {
                        // The album index is -1 when the name is not in the album data, and then
                        // no flag is set.
                        int index = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
                        if (index != -1)
                            avg.globaldata.flags.setAlbumFlag(index, true);
                    } else if ("savepoint".equals(scriptCommand[0])) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                    } else if ("log".equals(scriptCommand[0])) {
                        // The regex matches a backslash followed by n, so the two characters \n
                        // written in the script become a newline. Only token 1 is used, and tokens
                        // are split at spaces, so the logged text cannot hold a space.
                        String str = scriptCommand[1].replaceAll("\\\\n", "\n");
                        avg.tlog.add(str, null);
                    }
                    else if("clearboughtflag".equals(scriptCommand[0])){
                        avg.authentication.bought = false;
                        avg.authentication.save();
                    }
                    else if("buycheck".equals(scriptCommand[0])){
                        // Only "android" as token 2 starts authentication; the tick ends either
                        // way.
                        if("android".equals(scriptCommand[2])){
                            avg.avgAuthentication();
                        }
                        break;
                    }
                    else if("downloadfiles".equals(scriptCommand[0])){
                	avg.tDownloadFiles2.start(true);
                	break;
            	    }
                    else if("storedialog".equals(scriptCommand[0])){
                    	avg.ttitlemenu.showPurchaseDialog();
                    	break;
                    }
                    else if ("delay".equals(scriptCommand[0])) {
                        /* 次のメッセージまでのコマンドを遅延実行する */
                        if (!delayFlag) {
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                            delayFlag = true;
                        }
                        delayTime = TF.strToInt(scriptCommand[1]);
                    }
                }
            }
            else if (analysisStatus == ScMessage || analysisStatus == ScMessageNoWait
                    || analysisStatus == ScMessageAdd || analysisStatus == ScMessageAddNoWait) {
                // Joins the collected lines with "\n" into the text for the window and the log.
                String scriptMessageString = scriptmessage.get(0);
                for (i = 1; i < scriptmessage.size() && scriptmessage.get(i) != null; i++)
                    scriptMessageString += "\n" + scriptmessage.get(i);
                int mode=avg.tMessage.meswin.getMode();
                // Modes 1 and 4 (novel and novel2 per #mesmode) add each block to the stored
                // message instead of replacing it; a block that is a single full-width space is
                // not logged.
                if(mode == 1 || mode == 4){
                    if (!delayFlag) {
                        // The save position is the line after this block, unless a #delay run
                        // already recorded its own start.
                        avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
                        avg.localdata.script.getStatus().setCounter(scriptCounter);
                    }
                    if(!scriptMessageString.equals("　"))avg.tlog.add(scriptMessageString, avg.localdata.script.getVoice());
                    // A plain '*' end adds a newline so the next block starts on a new line; "*+"
                    // leaves none, so the next block continues the same line.
                    if(messageEndCode == MessageEndCodeNormal)scriptMessageString += '\n';
                    avg.localdata.script.setMessage(avg.localdata.script.getMessage() + scriptMessageString);
                    i=0;
                }
                else{
                    if (!delayFlag) {
                        // With scriptLoadType 0 the saved line is the block's first line, so
                        // loading shows this message again; otherwise it is the line after the
                        // block.
                        if (avg.settings.scriptLoadType == 0) {
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        } else {
                            avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
                            avg.localdata.script.getStatus().setCounter(scriptCounter);
                        }
                    }
                    if (analysisStatus == ScMessageAdd || analysisStatus == ScMessageAddNoWait) {
                        i = 0;
                        try {
                            avg.tlog.addplus(scriptMessageString, avg.localdata.script.getVoice());
                            // i is the stored message's length before appending and is passed to
                            // addString as the start offset, so only new text is drawn: with "ab"
                            // stored and "cd" added, i is 2 and the message becomes "abcd".
                            i = avg.localdata.script.getMessage().length();
                            avg.localdata.script.setMessage(avg.localdata.script.getMessage() + scriptMessageString);
                            String voice2 = avg.localdata.script.getVoice2();
                            if (voice2 == null) voice2 = "";
                            // Voice names of an appended message collect in voice2, each after a
                            // backquote: a null voice2 with voice "v01" gives "`v01".
                            avg.localdata.script.setVoice2(voice2 + "`" + avg.localdata.script.getVoice());
                        } catch (Exception e) {
                            // If any step above throws, the stored message is logged whole with
                            // voice2, the character after its first 】 becomes a newline when it is
                            // 'n' (so "【A】nhi" turns into "【A】\nhi"), and the block is downgraded
                            // to a normal or no-wait message so the full text is set.
                            scriptMessageString = avg.localdata.script.getMessage();
                            int k = scriptMessageString.indexOf('\u3011');
                            if (k > 0) {
                                if (scriptMessageString.charAt(k + 1) == 'n')
                                    scriptMessageString = scriptMessageString.substring(0, k + 1) + "\n" + scriptMessageString.substring(k + 2);
                            }
                            avg.tlog.add(scriptMessageString, avg.localdata.script.getVoice2());
                            avg.localdata.script.setMessage(scriptMessageString);
                            if (analysisStatus == ScMessageAdd) analysisStatus = ScMessage;
                            else analysisStatus = ScMessageNoWait;
                        }
                    } else {
                        avg.tlog.add(scriptMessageString, avg.localdata.script.getVoice());
                        avg.localdata.script.setMessage(scriptMessageString);
                        // A new message resets voice2 to just the current voice.
                        avg.localdata.script.setVoice2(avg.localdata.script.getVoice());
                        i = 0;
                    }
                }
                // Showing a message closes the delay run; commands already queued stay in
                // delayList.
                delayFlag = false;
                if (analysisStatus == ScMessage || analysisStatus == ScMessageNoWait) {
                    avg.tMessage.meswin.setString(scriptMessageString);
                } else if (analysisStatus == ScMessageAdd || analysisStatus == ScMessageAddNoWait) {
                    avg.tMessage.meswin.addString(avg.localdata.script.getMessage(), i);
                }
                // Only blocks ended by '*' wait for a key; '+' endings go on without one.
                if (analysisStatus != ScMessageNoWait && analysisStatus != ScMessageAddNoWait) {
                    avg.tMessage.meswin.setKeyWait(true);
                }
                avg.tMessage.startMessage((analysisStatus == ScMessage || analysisStatus == ScMessageAdd));
                avg.tKey.clearKeyCode();
                // scriptCounter is now the line after the '*' terminator, which is what
                // kidokuPointerList stores, so j is that block's position among the '*' lines.
                // With kidokuOffset 1000 and the third '*' line, flag 1002 is marked read. Blocks
                // ended by '+', a blank line or a window split find no match and set no flag.
                if (kidokuOffset >= 0) {
                    int position;
                    for (j = 0; j < kidokuPointerList.length; j++) {
                        if (kidokuPointerList[j] == scriptCounter) {
                            position = kidokuOffset + j;
                            // Skip stops at a message that was never read, unless the skip-mode
                            // setting allows skipping everything.
                            if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode() && !avg.globaldata.flags.getKidokuFlag(position)) {
                                avg.setSkipFlag(false);
                                avg.tCanvasDelta.setIconMode(0);
                            }
                            avg.globaldata.flags.setKidokuFlag(position, true);
                            break;
                        }
                    }
                }
                else {
                    // Without a #kidoku line every message counts as unread, so skip stops here
                    // unless the skip-mode setting allows skipping everything.
                    if(avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
                        avg.setSkipFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                    }
                }
                // A shown message always ends the tick.
                break;
            }
            bgmCom = null;
            // Also ends the loop when the last line has been consumed.
            if (scriptSource == null || scriptCounter >= scriptSource.size())
                break;
        }
        // Deferred sound starts only after all other commands of this tick have run.
        if (bgmCom != null)            comBGM(bgmCom, 0);
        if (seCom != null)            comSE(seCom, 0);
    }
    /**
     * Runs queued delay commands whose due time has been reached by eleps, in queue order,
     * removing each one. Entries not yet due are passed over, and iteration stops after the first
     * command that returns true; comBGM and comSE always return true, so at most one BGM or SE
     * runs per call.
     */
    public void tickDelay(long eleps) {
        Iterator<delayClass> i = delayList.iterator();
        delayClass dc;
        String key;
        boolean sw = false;
        while (i.hasNext()) {
            dc = i.next();
            if (eleps >= dc.time) {
                key =dc.com[0];
                if ("layer".equals(key)) {
                    sw = comLayer(dc.com, eleps);
                } else if ("bgm".equals(key)) {
                    sw = comBGM(dc.com, eleps);
                } else if ("se".equals(key)) {
                    sw = comSE(dc.com, eleps);
                } else {
                    // A queued command other than layer, bgm or se cannot run here; it is reported
                    // in a dialog with only an OK button, then dropped like the others.
                    AlertDialog.Builder alertDialog
                            = new AlertDialog.Builder(avg);
                    alertDialog.setMessage("delay error:"+dc.com[0]);
                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setCancelable(false);
                    alertDialog.create().show();
                }
                // Removed before the break so the same entry never runs twice.
                i.remove();
                if(sw)
                    break;
            }
        }
    }
    /**
     * Runs the whole delay queue at once and empties it. Layer commands get eleps 0, which makes
     * their animated branches take zero time; of the bgm and se entries only the last of each is
     * kept and played after the loop.
     */
    public void flashDelay() {
        Iterator<delayClass> i = delayList.iterator();
        delayClass dc;
        String[] bgmCom = null;
        String[] seCom = null;
        String key;
        while (i.hasNext()) {
            dc = i.next();
            key=dc.com[0];
            if ("layer".equals(key)) {
                comLayer(dc.com, 0);
            } else if ("bgm".equals(key)) {
                bgmCom = dc.com;
            } else if ("se".equals(key)) {
                seCom = dc.com;
            } else {
                AlertDialog.Builder alertDialog
                        = new AlertDialog.Builder(avg);
                alertDialog.setMessage("delay error:"+dc.com[0]);
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.create().show();
            }
            i.remove();
        }
        if(bgmCom!=null) comBGM(bgmCom, 0);
        if(seCom!=null) comSE(seCom, 0);
    }
    /**
     * Start offsets for #layer show. The layer is placed at target plus offset and slides to the
     * target, so "→" starts 200 to the left and moves right. #layer hide moves by the negated
     * offset. notime and fade move nothing, and an unknown name is treated as fade.
     */
    private final Map<String,TPoint> ShowLayerMap=new HashMap<String,TPoint>(){{
        put("notime",new TPoint(0, 0));
        put("fade",new TPoint(0, 0));
        put("→",new TPoint(-200,  0));
        put("←",new TPoint( 200,  0));
        put("↓",new TPoint(   0,-150));
        put("↑",new TPoint(   0, 150));
        put("→→",new TPoint( -30,   0));
        put("←←",new TPoint(  30,   0));
        put("↓↓",new TPoint(   0, -20));
        put("↑↑",new TPoint(   0,  20));
        put("fall",new TPoint(   0,-300));
    }};
    /**
     * Handles "#layer sub name ...": command[1] picks the subcommand and command[2], when present,
     * is the layer name or, for some subcommands, another argument. Returns true when tick should
     * stop for this frame; the waiting forms also set syncWait or a wait list so later ticks hold
     * too.
     */
    private boolean comLayer(String[] command, long eleps){
        int wtime, opacity, order, blur;
        float scale;
        String com = command[1];
        String arg = null;
        if(command.length > 2)arg=command[2];
        if ("initialize".equals(com)) {
            avg.tCanvasDelta.clearLayers();
        }
        else if ("wipe".equals(com)) {
            // For a wipe, token 2 is the wipe name and token 3 its time; a wipe always ends the
            // tick.
            wtime = TF.strToInt(command[3]);
            if(avg.tDebug != null)avg.tDebug.debugString="";
            avg.tCanvasDelta.setWipe(arg, wtime);
            return true;
        }
        else if ("set".equals(com)) {
            // Names starting with "chr" load from "chr/", all others from "img/", so "chr01"
            // becomes "chr/chr01.img".
            boolean chr="chr".equals(command[3].substring(0,3))?true:false;
            String fileName=(chr?"chr/":"img/")+command[3]+".img";
            int x=TF.strToInt(command[4]);
            int y=TF.strToInt(command[5]);
            scale=TF.strToFloat(command[6]);
            opacity=TF.strToInt(command[7]);
            int r=TF.strToInt(command[8]);
            // Tokens 4 to 9 are x, y, scale, opacity, an int passed as r, and a sync word; every
            // word other than "nosync" means wait.
            boolean wait=!"nosync".equals(command[9])?true:false;//wait
            avg.tCanvasDelta.setLayer(arg, fileName, x, y, scale, opacity, r, chr);
            // Showing an image whose name starts with "ev" unlocks its album entry when the album
            // data knows it.
            if("ev".equals(command[3].substring(0,2))){
            	int index=avg.albumdata.getAlbumGlobalIndex(command[3]);
    	    	if(index != -1)avg.globaldata.flags.setAlbumFlag(index, true);
            }
            // #layer set ends the tick when waiting but does not set syncWait, so the next tick
            // goes straight on.
            if(wait){
            	return true;
            }
        }
        else if ("capture".equals(com)) {
            avg.tCanvasDelta.captureLayer(arg);
        }
        else if ("show".equals(com)) {
            boolean chr="chr".equals(command[3].substring(0,3))?true:false;
            String fileName=(chr?"chr/":"img/")+command[3]+".img";
            int x=TF.strToInt(command[4]);
            int y=TF.strToInt(command[5]);
            scale=TF.strToFloat(command[6]);
            opacity=TF.strToInt(command[7]);
            int r=TF.strToInt(command[8]);
            String effect=command[9];
            boolean wait=!"nosync".equals(command[10])?true:false;//wait
            // An effect missing from ShowLayerMap is treated as fade; every effect except notime
            // animates over 300.
            if(!ShowLayerMap.containsKey(effect))effect="fade";
            wtime=300;
            if("notime".equals(effect))wtime=0;
            TPoint point=ShowLayerMap.get(effect);
            // A fade places the layer at full opacity, ignoring the opacity token, and covers it
            // with a 100 fade wipe unless skipping, eleps is 0 or nosync was given.
            if("fade".equals(effect)){
                avg.tCanvasDelta.setLayer(arg, fileName, x, y, scale, 255, r, chr);
                if(!avg.isSkip() && eleps != 0 && wait){
                	avg.tCanvasDelta.setWipe("fade", 100);
                }
            }
            else{
            	// A slide places the layer at target plus the effect's offset with opacity 0, then
            	// animates it to the target and to the given opacity; with "→" and x = 400 it
            	// starts at 200. Skipping or eleps 0 makes both animations take no time.
            	if(avg.isSkip() || eleps == 0)wtime=0;
                avg.tCanvasDelta.setLayer(arg, fileName, x+point.x, y+point.y, scale, 0, r, chr);
                avg.tCanvasDelta.setLayerAnimationMove(arg, x, y, wtime, eleps, true);
                avg.tCanvasDelta.setLayerAnimationOpacity(arg, opacity, wtime, eleps, true);
            }
        	if("ev".equals(command[3].substring(0,2))){
            	int index=avg.albumdata.getAlbumGlobalIndex(command[3]);
    	    	if(index != -1)avg.globaldata.flags.setAlbumFlag(index, true);
            }
	        if(wait){
	        	syncWait = true;
	        	return true;
        	}
        }
        else if ("hide".equals(com)) {
            // "allchar" and "all" take the sync word at token 3 and use 300, or 0 when not
            // waiting, skipping, or eleps is 0.
            if("allchar".equals(arg)){
                boolean wait=!"nosync".equals(command[3])?true:false;//wait
                wtime=300;
                if(!wait || avg.isSkip() || eleps == 0)wtime=0;
                avg.tCanvasDelta.hideLayerAllChar(wtime, eleps);
                if(wait){
                    syncWait = true;
                    return true;
                }
            }
            else if("all".equals(arg)){
                boolean wait=!"nosync".equals(command[3])?true:false;//wait
                wtime=300;
                if(!wait || avg.isSkip() || eleps == 0)wtime=0;
                avg.tCanvasDelta.hideLayerAll(wtime, eleps);
                if(wait){
                    syncWait = true;
                    return true;
                }
            } else {
                // For a single layer, tokens 3 to 5 are effect, time and the sync word. notime,
                // skipping or eleps 0 hide it at once; otherwise it moves by the negated show
                // offset, so "→" goes 200 to the right, while fading to 0.
                String effect=command[3];
                wtime=TF.strToInt(command[4]);
                boolean wait=!"nosync".equals(command[5])?true:false;//wait
                if(!ShowLayerMap.containsKey(effect))effect="fade";
                if("notime".equals(effect) || avg.isSkip() || eleps == 0){
                    avg.tCanvasDelta.setLayerVisible(arg, false);
                }
                else{
                    TPoint point=ShowLayerMap.get(effect);
                    avg.tCanvasDelta.setLayerAnimationMoveOffset(arg, -point.x, -point.y, wtime, eleps, true);
                    avg.tCanvasDelta.setLayerAnimationOpacity(arg, 0, wtime, eleps, true);
                    avg.tCanvasDelta.hideLayer(arg);
                }
                if(wait){
                    syncWait = true;
                    return true;
                }
            }
        }
        else if ("delete".equals(com)) {
            avg.tCanvasDelta.deleteLayer(arg);
        }
        else if ("mask".equals(com)) {
    	    String maskname="img/"+command[3]+".img";
            avg.tCanvasDelta.setLayerMask(arg, maskname);
        }
        else if ("blur".equals(com)) {
            blur = TF.strToInt(command[3]);
            avg.tCanvasDelta.setBlur(arg, blur);
        }
        else if ("file".equals(com)) {
            boolean chr="chr".equals(command[3].substring(0,3))?true:false;
            String fileName=(chr?"chr/":"img/")+command[3]+".img";
            avg.tCanvasDelta.setFilename(arg, fileName);
        }
        else if ("move".equals(com)) {//(左, 上, 移動時間, wait)
            int x=TF.strToInt(command[3]);
            int y=TF.strToInt(command[4]);
            int time=TF.strToInt(command[5]);
            boolean add=false;
            boolean wait=true;
            if (command.length == 7) {
                wait = !"nosync".equals(command[6]);
            } else if (command.length == 8) {
                add = "offset".equals(command[6])?true:false;
                wait = !"nosync".equals(command[7]);
            }
            wtime = 0;
            if (!avg.isSkip() && eleps != 0) {
                wtime = time;
            }
            avg.tCanvasDelta.setLayerAnimationMove(arg, x, y, wtime, eleps, true, add);
            if (wait) {
                syncWait = true;
                return true;
            }
        }
        else if ("moveaction".equals(com)) {
            // Token 3 holds steps "x,y,time" joined by ':'; later tokens are options in any order,
            // and a later one overrides an earlier one.
            String param=command[3];
            String[] move;
            int i, x, y;
            boolean change = true, offset = false, sync = true, loop = false;
            for (i = 4; i < command.length; i++) {
                String subcommand = command[i];
                if ("offset".equals(subcommand)) {
                    offset = true;
                } else if ("change".equals(subcommand)) {
                    change = true;
                } else if ("nochange".equals(subcommand)) {
                    change = false;
                } else if ("sync".equals(subcommand)) {
                    sync = true;
                } else if ("nosync".equals(subcommand)) {
                    sync = false;
                } else if ("loop".equals(subcommand)) {
                    loop = true;
                }
            }
            avg.tCanvasDelta.stopLayerAnimationMove(arg);
            // Each step is queued as its own animation; x and y sum all steps for the skip case,
            // so "10,0,100:20,5,200" sums to 30 and 5.
            move = param.split(":");
            x = 0;
            y = 0;
            for (i = 0; i < move.length; i++) {
                String[] m = move[i].split(",");
                int x1 = TF.strToInt(m[0]);
                x += x1;
                int y1 = TF.strToInt(m[1]);
                y += y1;
                int wtime1 = TF.strToInt(m[2]);
                if (!avg.isSkip() && eleps != 0) {
                    avg.tCanvasDelta.setLayerAnimationMove(arg, x1, y1, wtime1, eleps, change, offset);
                }
            }
            if (!avg.isSkip() && eleps != 0) {
                avg.tCanvasDelta.setLayerAnimationMoveLoop(arg, loop);
                if(sync){
                    // A looping action leaves syncWait clear, since waiting for an endless loop
                    // would never end, but still ends this tick.
                    syncWait = !loop;
                    return true;
                }
            }
            else{
                // When skipping or eleps is 0, nothing animates; with "change" the layer is set
                // straight to the summed x and y, and a sum of 0,0 leaves it in place.
                if (change) {
                    if (x != 0 || y != 0) {
                        avg.tCanvasDelta.setLayerXY(arg, x, y, offset);
                    }
                }
            }
        }
        else if ("scale".equals(com)) {//(倍率, 移動時間, wait)
            // Tokens are scale, time and the sync word; skipping or eleps 0 make the change take
            // no time.
            scale=TF.strToFloat(command[3]);
            int time=TF.strToInt(command[4]);
            boolean wait=!"nosync".equals(command[5])?true:false;//wait
            wtime=0;
            if(!avg.isSkip() && eleps != 0){
                wtime=time;
            }
            avg.tCanvasDelta.setLayerAnimationScale(arg, scale, wtime, eleps, true);
            if(wait){
                syncWait = true;
                return true;
            }
        }
        else if ("opacity".equals(com)) {
            // Tokens are opacity, time and the sync word; skipping or eleps 0 make the change take
            // no time.
            opacity=TF.strToInt(command[3]);
            int time=TF.strToInt(command[4]);
            boolean wait=!"nosync".equals(command[5])?true:false;//wait
            wtime=0;
            if(!avg.isSkip() && eleps != 0){
                wtime=time;
            }
            avg.tCanvasDelta.setLayerAnimationOpacity(arg, opacity, wtime, eleps, true);
            if(wait){
                syncWait = true;
                return true;
            }
        }

        else if ("opacityaction".equals(com)) {
            int i;
            // Token 3 holds steps "opacity,time" joined by ':'; the options mean the same as in
            // moveaction, without offset.
            String param=command[3];
            String[] action;
            boolean change = true, sync = true, loop = false;
            for (i = 4; i < command.length; i++) {
                String subcommand = command[i];
                if ("change".equals(subcommand)) {
                    change = true;
                } else if ("nochange".equals(subcommand)) {
                    change = false;
                } else if ("sync".equals(subcommand)) {
                    sync = true;
                } else if ("nosync".equals(subcommand)) {
                    sync = false;
                } else if ("loop".equals(subcommand)) {
                    loop = true;
                }
            }
            avg.tCanvasDelta.stopLayerAnimationOpacity(arg);
            action = param.split(":");
            // After the loop opacity holds the last step's value, which the skip case sets
            // directly.
            opacity = 0;
            for (i = 0; i < action.length; i++) {
                String[] a = action[i].split(",");
                opacity = TF.strToInt(a[0]);
                wtime = TF.strToInt(a[1]);
                if (!avg.isSkip() && eleps != 0) {
                    avg.tCanvasDelta.setLayerAnimationOpacity(arg, opacity, wtime, eleps, change);
                }
            }
            if (!avg.isSkip() && eleps != 0) {
                avg.tCanvasDelta.setLayerAnimationOpacityLoop(arg, loop);
                if(sync){
                    syncWait = !loop;
                    return true;
                }
            }
            else{
                if (change) {
                    avg.tCanvasDelta.setLayerOpacity(arg, opacity);
                }
            }
        }

        else if ("order".equals(com)) {
            order=TF.strToInt(command[3]);
            avg.tCanvasDelta.setLayerOrder(arg, order);
        }
        else if("sync".equals(com)) {
            // Without a name, tick waits until no layer action remains; with a name it waits for
            // that layer's move, scale and opacity animations to end.
            if(arg == null) syncWait = true;
            else{
                syncWaitMove.add(arg);
                syncWaitScale.add(arg);
                syncWaitOpacity.add(arg);
            }
            return true;
        }
        else if("wait".equals(com)) {
            // Token 2 names the animation kind and token 3 the layer; an unknown kind adds no wait
            // but still ends the tick.
            String param=command[3];
            if("move".equals(arg))      syncWaitMove.add(param);
            else if("scale".equals(arg))syncWaitScale.add(param);
            else if("opacity".equals(arg)) syncWaitOpacity.add(param);
            return true;
        }
        else if ("stopaction".equals(com)) {
            // stopaction and stopaction2 differ only in the extra true passed to
            // stopLayerAnimationAll.
            boolean wait=!"nosync".equals(command[3])?true:false;//wait
            avg.tCanvasDelta.stopLayerAnimationAll(arg);
            if(wait){
                syncWait = true;
                return true;
            }
        }
        else if ("stopaction2".equals(com)) {
            boolean wait=!"nosync".equals(command[3])?true:false;//wait
            avg.tCanvasDelta.stopLayerAnimationAll(arg, true);
            if(wait){
                syncWait = true;
                return true;
            }
        }
        else if ("shake".equals(com)) {
            // With the effect setting off, the shake is ignored and no wait is set.
            if (avg.globaldata.environment.getEffectMode()) {
                int power = TF.strToInt(command[3]);
                int speed = TF.strToInt(command[4]);
                int length = TF.strToInt(command[5]);
                int sub = TF.strToInt(command[6]);
                int mode = TF.strToInt(command[7]);
                boolean wait=!"nosync".equals(command[8])?true:false;//wait
                // While skipping or with eleps 0, only mode 0 starts the shake.
                if((!avg.isSkip() && eleps != 0) || mode == 0){
                    avg.tCanvasDelta.setLayerShake(arg, power, speed, length, sub, mode, eleps);
                }
    	        if(wait){
        	        syncWait = true;
            	    return true;
	            }
            }
        }
        else if ("negative".equals(com)) {
            boolean wait=!"nosync".equals(command[3])?true:false;//wait
            // Only "true" as token 2 turns the negative on; any other word turns it off. It ends
            // the tick unless nosync, without setting syncWait.
            avg.tCanvasDelta.setNegative("true".equals(arg)?true:false);
            avg.tCanvasDelta.invalidate();
            if(wait)return true;
        }
        // The command finished at once, so tick reads the next line in the same pass.
        return false;
    }

    /**
     * "#bgm stop" with a third token passes it parsed by Integer.valueOf, which throws
     * NumberFormatException on a non-number; the stored BGM is cleared either way. Playing stores
     * the file name and loop count, with loop defaulting to 0. Always returns true.
     */
    private boolean comBGM(String[] command, long eleps){
        int loop;
        if ("stop".equals(command[1])) {
            if (command.length >= 3) {
                avg.tmediaplayer.stop(0, Integer.valueOf(command[2]).intValue()); // BGM
            } else {
                avg.tmediaplayer.stop(0, true);
            }
            avg.localdata.script.setBGM(null, 0);
        } else {
            loop=0;
            if (command.length >= 3) {
                loop = TF.strToInt(command[2]);
            }
            String fileName = BGMPath + command[1] + BGMExt;
            avg.tmediaplayer.play(0, fileName, false, loop);
            avg.localdata.script.setBGM(fileName, loop);
        }
        return true;
    }
    /**
     * Plays "se/" + name + ".snd" on channel 1 with loop defaulting to 1; only a loop value of 0
     * is stored, so "#se hit" plays se/hit.snd without being stored. "wait" starts the SE wait.
     * Always returns true.
     */
    private boolean comSE(String[] command, long eleps){
        int loop;
        if ("stop".equals(command[1])) {
            avg.tmediaplayer.stop(1, true); // SE
            avg.localdata.script.setSE(null, 0);
        } else if ("wait".equals(command[1])) {
            avg.startSEWait();
        } else {
            loop=1;
            if (command.length >= 3) {
                loop = TF.strToInt(command[2]);
            }
            String fileName = SEPath + command[1] + SEExt;
            avg.tmediaplayer.play(1, fileName, false, loop);
            if(loop == 0){
                avg.localdata.script.setSE(fileName, 0);
            }
        }
        return true;
    }
    /**
     * The vibration setting is checked here, so callers need not check it.
     */
    private void vibrate(long time) {
        if (avg.globaldata.environment.getVibrationMode()) {
            ((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
        }
    }
    /**
     * Jumps to the chosen choice's label; gotoLabelorFile already tries the label as a script file
     * when no label matches. Only when both fail is the status name set to the full path
     * "script/label.src" and phases 43 and 47 are set with the phase stack between them.
     */
    public void decidedSelectMenu(int index) {
        LogUtil.log("--decidedSelectMenu");
        if (!gotoLabelorFile(select[index].label)) {//同ファイル内にラベルがなければ別ファイルとして開く
        	LogUtil.log("--decidedSelectMenu:http");
            avg.localdata.script.getStatus().setName(ScriptPath + select[index].label + ScriptExt);
            avg.setPhase(43);
            avg.setPhaseStack();
            avg.setPhase(47);
        } else {
        	avg.setPhase(46);
        }
        // The select flag records the choice's original index among all listed choices, while
        // local flag 0 gets index, its position among the shown ones; the two differ when #fselect
        // hid a choice.
        if (avg.isSelectFlag()) {
            avg.globaldata.flags.addSelectFlag(selectNo, select[index].index);
        }
        avg.localdata.flags.setLocalFlag(0,index);
    }
    /**
     * Tries a label in the current script first and only then a script file of that name; since
     * tokens are lowercased, both are looked up in lower case.
     */
    public boolean gotoLabelorFile(String label) {
        int counter;
        counter = gotoLabel(label);
        if(counter != -1){
            scriptCounter = counter;
            return true;
        }
        else{ /* ラベルが見つからなかったのでファイル名と見なす */
            return nextScript(label);
        }
    }
    /**
     * Scans from the top, so the first matching "#label" line wins, and returns the index of that
     * line itself; tick then reads it as a "label" command, which no branch handles.
     */
    private int gotoLabel(String label) {//ラベルがあればscriptcounterを、なければ-1を返す
        int length, i;
        for (i = 0; i < scriptSource.size(); i++) {
            length = scriptSource.get(i).length();
            if (TF.skipSpace(scriptSource.get(i), 0) < length) {
                // The check needs five letters after '#' that lowercase to "label"; the name
                // starts after the blanks that follow them.
                if (('#' == scriptSource.get(i).charAt(TF.skipSpace(scriptSource.get(i), 0)))
                        && (length >= (TF.skipSpace(scriptSource.get(i), 0) + 6))
                        && ("label".equals(scriptSource.get(i).substring(TF.skipSpace(scriptSource.get(i), 0) + 1, TF.skipSpace(scriptSource.get(i), 0) + 6).toLowerCase()))) {
                    length = TF.skipSpace(scriptSource.get(i), TF.skipSpace(scriptSource.get(i), 0) + 6);
                    // The name ends where TF.skipWord stops and is lowercased, so "#label Start"
                    // matches the token "start".
                    if (label.equals(scriptSource.get(i).substring(length, TF.skipWord(scriptSource.get(i), length)).toLowerCase())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Starts at gotoif and returns the index after the first #endif at this nesting level. A
     * nested "#if" recurses to find its own #endif and scanning resumes after it. Returns -1 when
     * no #endif follows.
     */
    private int gotoEndif(int gotoif) {//if と対応するendifの次の行を探す
        int length, i, skip;
        i = gotoif;
        while (i < scriptSource.size()) {
            length = scriptSource.get(i).length();
            skip = TF.skipSpace(scriptSource.get(i), 0);
            if (skip < length && '#' == scriptSource.get(i).charAt(skip)) {
                // endif is tested before if, so "#endif" is not mistaken for a nested if.
                if ((length >= skip + 6)
                        && ("endif".equals(scriptSource.get(i).substring(skip + 1, skip + 6).toLowerCase()))) {
                    return i + 1;
                }
                if ((length >= skip + 3)
                        && ("if".equals(scriptSource.get(i).substring(skip + 1, skip + 3).toLowerCase()))) {
                    /* 入れ子の if を読み飛ばす */
                    i = gotoEndif(i + 1);
                    continue;
                }
            }
            i++;
        }
        return -1;
    }
    /**
     * Like gotoEndif but also stops after the first #else at this level, so a false block #if
     * lands at the start of its else part; with no #else it lands after #endif.
     */
    private int gotoElse(int gotoif) {//if と対応するelse/endifの次の行を探す
        int length, i, skip;
        i = gotoif;
        while (i < scriptSource.size()) {
            length = scriptSource.get(i).length();
            skip = TF.skipSpace(scriptSource.get(i), 0);
            if (skip < length && '#' == scriptSource.get(i).charAt(skip)) {
                if ((length >= skip + 5)
                        && ("else".equals(scriptSource.get(i).substring(skip + 1, skip + 5).toLowerCase()))) {
                    return i + 1;
                }
                if ((length >= skip + 6)
                        && ("endif".equals(scriptSource.get(i).substring(skip + 1, skip + 6).toLowerCase()))) {
                    return i + 1;
                }
                if ((length >= skip + 3)
                        && ("if".equals(scriptSource.get(i).substring(skip + 1, skip + 3).toLowerCase()))) {
                    /* 入れ子の if を読み飛ばす */
                    i = gotoEndif(i + 1);
                    continue;
                }
            }
            i++;
        }
        return -1;
    }
    /**
     * On failure loadScript has already changed the name, so it is restored; scriptCounter--
     * points back at the command line that analysis had moved past, which makes the same command
     * run again on the next tick.
     */
    public boolean nextScript(String fileName) {
        String preFileName = avg.localdata.script.getStatus().getName();
        if (!loadScript(fileName)) {
            avg.localdata.script.getStatus().setName(preFileName);
            scriptCounter--;
            return false;
        }
        avg.localdata.script.getStatus().setName2(fileName);
        avg.localdata.script.getStatus().setCounter(0);
        return true;
    }
    /**
     * Same as nextScript(String) but starts the new script at scriptCounterValue and records that
     * line.
     */
    public boolean nextScript(String fileName, int scriptCounterValue) {
        String preFileName = avg.localdata.script.getStatus().getName();
        if (!loadScript(fileName)) {
            avg.localdata.script.getStatus().setName(preFileName);
            scriptCounter--;
            return false;
        }
        scriptCounter = scriptCounterValue;
        avg.localdata.script.getStatus().setName2(fileName);
        avg.localdata.script.getStatus().setCounter(scriptCounterValue);
        return true;
    }
    /**
     * The caller's name and counter, which is already the line after the #call, are pushed only
     * after the load succeeds, so a failed call leaves the stack unchanged.
     */
    private boolean callScript(String fileName) {
        ScriptStatus s = new ScriptStatus();
        s.name = avg.localdata.script.getStatus().getName();
        s.counter = scriptCounter;
        if (!loadScript(fileName)) {
            avg.localdata.script.getStatus().setName(s.name);
            // Restores the counter and then steps it back onto the #call line, the same retry
            // behaviour as nextScript.
            scriptCounter = s.counter;
            scriptCounter--;
            return false;
        }
        avg.localdata.script.pushStack(s);
        return true;
    }
    private boolean returnScript() {
        ScriptStatus s;
        // If reloading the caller fails, the entry is pushed back so a retry finds the same stack.
        s = avg.localdata.script.popStack();
        String preFileName = avg.localdata.script.getStatus().getName();
        if (!loadScript(s.name)) {
            avg.localdata.script.pushStack(s);
            avg.localdata.script.getStatus().setName(preFileName);
            scriptCounter--;
            return false;
        }
        // Resumes at the line after the #call, so the call's optional label jump is not repeated.
        scriptCounter = s.counter;
        return true;
    }
    /**
     * Maps an operand token to a flag reference; prefix letters are case-insensitive. s is global,
     * t is title-menu, f is local, and w is local offset by settings.localFlagSize; for these the
     * rest of the token is the index. b, d, p, m and a yield current values (bought, downloaded
     * files, skipping, memory mode, adult mode) and ignore the rest of the token. Anything else is
     * a literal, so "42" gives type FlagTypeValue with index 42.
     */
    private FlagParam analysisFlag(String flagString) {
        int co;
        FlagParam flag;
        char c;
        co = 0;
        c = flagString.charAt(0);
        flag = new FlagParam();
        if ('s' == c || 'S' == c) {
            flag.type = FlagTypeGlobal;
            co = 1;
        } else if ('t' == c || 'T' == c) {
            flag.type = FlagTypeTitleMenu;
            co = 1;
        } else if ('f' == c || 'F' == c) {
            flag.type = FlagTypeLocal;
            co = 1;
        } else if ('w' == c || 'W' == c) {
            flag.type = FlagTypeLocal2;
            co = 1;
        } else if ('b' == c || 'B' == c) {
            flag.type = FlagTypeValue;
            flag.index = avg.authentication.bought?1:0;
            return flag;
        } else if ('d' == c || 'D' == c) {
            flag.type = FlagTypeValue;
            flag.index = avg.globaldata.environment.getDownloadedFiles();
            return flag;
        } else if ('p' == c || 'P' == c) {
            flag.type = FlagTypeValue;
            flag.index = avg.isSkip()?1:0;
            return flag;
        } else if ('m' == c || 'M' == c) {
            flag.type = FlagTypeValue;
            flag.index = avg.isMemorymodeFlag()?1:0;
            return flag;
        }
        else if ('a' ==c || 'A' == c) {
            flag.type = FlagTypeValue;
            flag.index = avg.settings.adultMode?1:0;
            return flag;
        } else {
            // A literal carries its value in index. getFlag returns it as is and setFlag ignores
            // FlagTypeValue, so writing to a literal or to b, d, p, m or a has no effect.
            flag.type = FlagTypeValue;
            co = 0;
        }
        // The rest of the token is parsed as the index, so "f12" gives local flag 12 and "s3"
        // global flag 3; a leading '-' is handled by expressionToInt before this.
        flag.index = TF.strToInt(flagString.substring(co, flagString.length()));
        return flag;
    }
    /**
     * Title-menu flags are booleans read as 1 or 0. A w flag reads local storage shifted by
     * settings.localFlagSize, so with a size of 100 "w3" reads local flag 103.
     */
    private int getFlag(FlagParam flag) {
        if (FlagTypeGlobal == flag.type)
            return avg.globaldata.flags.getGlobalFlag(flag.index);
        else if (FlagTypeTitleMenu == flag.type)
            return avg.globaldata.flags.getTitleMenuFlag(flag.index) ? 1 : 0;
        else if (FlagTypeLocal == flag.type)
            return avg.localdata.flags.getLocalFlag(flag.index);
        else if (FlagTypeLocal2 == flag.type)
            return avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize+flag.index);
        else
            return flag.index;
    }
    /**
     * Any nonzero value sets a title-menu flag to true; FlagTypeValue matches no branch, so the
     * write is dropped.
     */
    private void setFlag(FlagParam flag, int value) {
        if (FlagTypeGlobal == flag.type)
            avg.globaldata.flags.setGlobalFlag(flag.index, value);
        else if (FlagTypeTitleMenu == flag.type)
            avg.globaldata.flags.setTitleMenuFlag(flag.index, value == 0 ? false : true);
        else if (FlagTypeLocal == flag.type)
            avg.localdata.flags.setLocalFlag(flag.index, value);
        else if (FlagTypeLocal2 == flag.type)
            avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize+flag.index, value);
    }
    private void initialize() {
    }
    /**
     * First pass finds a "#kidoku N" line (a later one overrides an earlier one) and counts the
     * '*' lines; second pass stores for each '*' line the index of the line after it.
     */
    private void initializeKidoku() {
        String s;
        int i, count, k, l, e;
        kidokuOffset = -1;
        count = 0;
        for (i = 0; i < scriptSource.size(); i++) { /* 行数分繰り返し */
            s = scriptSource.get(i);
            k = TF.skipSpace(s, 0);
            l = k + 7;
            if (l <= s.length()) {
                if ("#kidoku".equals(s.substring(k, l).toLowerCase())) {
                    // Skips the one character after "#kidoku" and reads the digits that follow, so
                    // "#kidoku 500" gives offset 500; without digits the offset keeps its previous
                    // value.
                    l++;
                    for (e = l; e < s.length(); e++) {
                        char c = s.charAt(e);
                        if (c < '0' || c > '9')
                            break;
                    }
                    if (l < e)
                        kidokuOffset = TF.strToInt(s.substring(l, e));
                }
            }
            if (k < s.length() && '*' == s.charAt(k))
                count++;
        }
        // When no offset was found the table is not rebuilt; tick checks kidokuOffset before
        // reading it.
        if (kidokuOffset == -1) {
            /* 既読管理を行わないスクリプト */
            return;
        }
        kidokuPointerList = new int[count];
        count = 0;
        for (i = 0; i < scriptSource.size(); i++) { /* 行数分繰り返し */
            s = scriptSource.get(i);
            k = TF.skipSpace(s, 0);
            if (k < s.length() && '*' == s.charAt(k)) {
                kidokuPointerList[count] = i + 1;
                count++;
            }
        }
    }
    /**
     * Fields shared by checkExpression and getExpression and reset at the start of each, so two
     * evaluations must not overlap.
     */
    private String[] stackTree=new String[StackSize];
    private int stackTreePointer;
    private int[] stackPolish=new int[StackSize];
    private int stackPolishPointer;
    /**
     * Splits exp into a tree, pushes it onto stackTree with root first, then right subtree, then
     * left, and pops it back as reverse Polish onto the value stack. Any nonzero result counts as
     * true.
     */
    public boolean checkExpression(String exp) {
        int left, right;
        String node;
        Node root=new Node();
            /* 式木を作る */
            root.expression = null;
            root.left = null;
            root.right = null;
            root.expression = exp;
            divideExpression(root);
            stackTreePointer = 0;
            stackPolishPointer = 0;
            /* 逆ポーランド記法化 */
            traverseTree(root);
            /* 値を計算する */
            while (stackTreePointer > 0) {
                /* 逆ポーランド記法の先頭を取り出す */
                node=popStackTree();
                // The logical operators reduce both operands to 0 or 1 before combining, so "2&&4"
                // gives 1 while the bitwise "2&4" gives 0.
                if ("||".equals(node)) {
                    /* どちらか一方が true ならば true */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (0 != left)
                        left = 1;
                    if (0 != right)
                        right = 1;
                    pushStackPolish(left | right);
                }
                else if ("&&".equals(node)) {
                    /* 両方とも true ならば true */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (0 != left)
                        left = 1;
                    if (0 != right)
                        right = 1;
                    pushStackPolish(left & right);
                }
                else if ("|".equals(node)) {
                    /* bitwise or */
                    left = popStackPolish();
                    right=popStackPolish();
                    pushStackPolish(left | right);
                }
                else if ("^".equals(node)) {
                    /* bitwise xor */
                    left = popStackPolish();
                    right=popStackPolish();
                    pushStackPolish(left ^ right);
                }
                else if ("&".equals(node)) {
                    /* bitwise and */
                    left = popStackPolish();
                    right=popStackPolish();
                    pushStackPolish(left & right);
                }
                else if ("==".equals(node)) {
                    /* equal */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (left == right) {
                        left = 1;
                    }
                    else {
                        left = 0;
                    }
                    pushStackPolish(left);
                }
                else if ("!=".equals(node)) {
                    /* not equal */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (left == right) {
                        left = 0;
                    }
                    else {
                        left = 1;
                    }
                    pushStackPolish(left);
                }
                else if ("<".equals(node)) {
                    /* less */
                    left = popStackPolish();
                    // Pop order is reversed here: the right operand comes off first into left. For
                    // "f1<3" with f1 = 2, left gets 3 and right gets 2, and right < left gives 1.
                    right=popStackPolish();
                    if (right < left) {
                        left = 1;
                    }
                    else {
                        left = 0;
                    }
                    pushStackPolish(left);
                }
                else if (">".equals(node)) {
                    /* greater */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (right > left) {
                        left = 1;
                    }
                    else {
                        left = 0;
                    }
                    pushStackPolish(left);
                }
                else if ("<=".equals(node)) {
                    /* less or equal */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (right <= left) {
                        left = 1;
                    }
                    else {
                        left = 0;
                    }
                    pushStackPolish(left);
                }
                else if (">=".equals(node)) {
                    /* greater or equal */
                    left = popStackPolish();
                    right=popStackPolish();
                    if (right >= left) {
                        left = 1;
                    }
                    else {
                        left = 0;
                    }
                    pushStackPolish(left);
                }
                else if ("+".equals(node)) {
                    /* addition */
                    left = popStackPolish();
                    right=popStackPolish();
                    pushStackPolish(left + right);
                }
                else if ("-".equals(node)) {
                    /* subtraction */
                    right = popStackPolish();
                    left=popStackPolish();
                    pushStackPolish(left - right);
                }
                else if ("*".equals(node)) {
                    /* multiplication */
                    left = popStackPolish();
                    right=popStackPolish();
                    pushStackPolish(left * right);
                }
                else if ("/".equals(node)) {
                    /* division */
                    right = popStackPolish();
                    left=popStackPolish();
                    // A zero divisor throws ArithmeticException, which is not caught here.
                    pushStackPolish(left / right);
                }
                else if ("%".equals(node)) {
                    /* remainder */
                    right = popStackPolish();
                    left=popStackPolish();
                    pushStackPolish(left % right);
                }
                else if ("neg".equals(node)) {
                    /* minus */
                    left = popStackPolish();
                    pushStackPolish(-left);
                }
                else if ("!".equals(node)) {
                    /* not */
                    left = popStackPolish();
                    if (left != 0) {
                        left = 0;
                    }
                    else {
                        left = 1;
                    }
                    pushStackPolish(left);
                }
                else if ("~".equals(node)) {
                    /* BitwiseComplement */
                    left = popStackPolish();
                    pushStackPolish(~left);
                }
                else {
                    /* 値を積む */
                    left = expressionToInt(node);
                    pushStackPolish(left);
                }
            }
            left = popStackPolish();
        return left==0?false:true;
    }
    /**
     * Same evaluation as checkExpression but returns the integer result instead of testing it for
     * nonzero.
     */
    public int getExpression(String exp) {
        int left, right;
        String node;
        Node root=new Node();
        /* 式木を作る */
        root.expression = null;
        root.left = null;
        root.right = null;
        root.expression = exp;
        divideExpression(root);
        stackTreePointer = 0;
        stackPolishPointer = 0;
        /* 逆ポーランド記法化 */
        traverseTree(root);
        /* 値を計算する */
        while (stackTreePointer > 0) {
            /* 逆ポーランド記法の先頭を取り出す */
            node=popStackTree();
            if ("||".equals(node)) {
                /* どちらか一方が true ならば true */
                left = popStackPolish();
                right=popStackPolish();
                if (0 != left)
                    left = 1;
                if (0 != right)
                    right = 1;
                pushStackPolish(left | right);
            }
            else if ("&&".equals(node)) {
                /* 両方とも true ならば true */
                left = popStackPolish();
                right=popStackPolish();
                if (0 != left)
                    left = 1;
                if (0 != right)
                    right = 1;
                pushStackPolish(left & right);
            }
            else if ("|".equals(node)) {
                /* bitwise or */
                left = popStackPolish();
                right=popStackPolish();
                pushStackPolish(left | right);
            }
            else if ("^".equals(node)) {
                /* bitwise xor */
                left = popStackPolish();
                right=popStackPolish();
                pushStackPolish(left ^ right);
            }
            else if ("&".equals(node)) {
                /* bitwise and */
                left = popStackPolish();
                right=popStackPolish();
                pushStackPolish(left & right);
            }
            else if ("==".equals(node)) {
                /* equal */
                left = popStackPolish();
                right=popStackPolish();
                if (left == right) {
                    left = 1;
                }
                else {
                    left = 0;
                }
                pushStackPolish(left);
            }
            else if ("!=".equals(node)) {
                /* not equal */
                left = popStackPolish();
                right=popStackPolish();
                if (left == right) {
                    left = 0;
                }
                else {
                    left = 1;
                }
                pushStackPolish(left);
            }
            else if ("<".equals(node)) {
                /* less */
                left = popStackPolish();
                right=popStackPolish();
                if (right < left) {
                    left = 1;
                }
                else {
                    left = 0;
                }
                pushStackPolish(left);
            }
            else if (">".equals(node)) {
                /* greater */
                left = popStackPolish();
                right=popStackPolish();
                if (right > left) {
                    left = 1;
                }
                else {
                    left = 0;
                }
                pushStackPolish(left);
            }
            else if ("<=".equals(node)) {
                /* less or equal */
                left = popStackPolish();
                right=popStackPolish();
                if (right <= left) {
                    left = 1;
                }
                else {
                    left = 0;
                }
                pushStackPolish(left);
            }
            else if (">=".equals(node)) {
                /* greater or equal */
                left = popStackPolish();
                right=popStackPolish();
                if (right >= left) {
                    left = 1;
                }
                else {
                    left = 0;
                }
                pushStackPolish(left);
            }
            else if ("+".equals(node)) {
                /* addition */
                left = popStackPolish();
                right=popStackPolish();
                pushStackPolish(left + right);
            }
            else if ("-".equals(node)) {
                /* subtraction */
                right = popStackPolish();
                left=popStackPolish();
                pushStackPolish(left - right);
            }
            else if ("*".equals(node)) {
                /* multiplication */
                left = popStackPolish();
                right=popStackPolish();
                pushStackPolish(left * right);
            }
            else if ("/".equals(node)) {
                /* division */
                right = popStackPolish();
                left=popStackPolish();
                pushStackPolish(left / right);
            }
            else if ("%".equals(node)) {
                /* remainder */
                right = popStackPolish();
                left=popStackPolish();
                pushStackPolish(left % right);
            }
            else if ("neg".equals(node)) {
                /* minus */
                left = popStackPolish();
                pushStackPolish(-left);
            }
            else if ("!".equals(node)) {
                /* not */
                left = popStackPolish();
                if (left != 0) {
                    left = 0;
                }
                else {
                    left = 1;
                }
                pushStackPolish(left);
            }
            else if ("~".equals(node)) {
                /* BitwiseComplement */
                left = popStackPolish();
                pushStackPolish(~left);
            }
            else {
                /* 値を積む */
                left = expressionToInt(node);
                pushStackPolish(left);
            }
        }
        left = popStackPolish();
        return left;
    }
    /**
     * Splits root at its lowest-priority operator into a left and right subtree, strips enclosing
     * brackets from each side and recurses on sides longer than one character. A unary operator
     * gets no left child, and its node is renamed "neg", "!" or "~" for the evaluator.
     */
    private void divideExpression(Node root) {
        Operator lop;
        Node left, right;
        if (root == null)
            return;
        lop = getLowestPriorityOperatorPos(root.expression);
        if (lop.pos == -1)
            return;
        right=new Node();
        /* 左側を処理 */
        if (lop.operator == 0) {
            left = new Node();
            left.left = null;
            left.right = null;
            left.expression = root.expression.substring(0, lop.pos);
            left.expression = removeExpressionBracket(left.expression);
            if (1 < left.expression.length())
                divideExpression(left);
        } else
            left = null;
        /* 右側を処理 */
        right.left = null;
        right.right = null;
        right.expression = root.expression.substring(lop.pos + lop.size, root.expression.length());
        right.expression = removeExpressionBracket(right.expression);
        if (1 < right.expression.length())
            divideExpression(right);
        /* 演算子をノードに設定する（単項演算子は左側を持たない） */
        if (1 < root.expression.length()) {
            if (lop.operator == 1)
                root.expression = "neg";
            else if (lop.operator == 2)
                root.expression = "!";
            else if (lop.operator == 3)
                root.expression = "~";
            else
                root.expression = root.expression.substring(lop.pos, lop.pos + lop.size);
        }
        root.left = left;
        root.right = right;
    }
    /**
     * Scans for the operator at which to split: the one with the smallest operatorPriority, which
     * binds most loosely. 12 is added per open bracket so that operators inside brackets bind
     * tighter. For "(a+b)*c", '+' scores 9+12=21 and '*' scores 10, so the split is at '*'.
     * Characters that are not operators score at least 65536, above the starting priority of
     * 65535. They are never chosen, so a plain operand returns pos -1.
     */
    private Operator getLowestPriorityOperatorPos(String exp) {
        int nest, priority, operatorPriority, i, length;
        int operation;
        Operator lop;
        lop = new Operator();
        lop.pos = -1;
        if (exp == null)
            return lop;
        priority = 65535;
        nest = 0;
        i = 0;
        while (i < exp.length()) {
            length = 1;
            operatorPriority = 65536;
            operation = 0;
            switch (exp.charAt(i)) {
                case '(':
                    nest++;
                    i++;
                    continue;
                case ')':
                    nest--;
                    i++;
                    continue;
                case '|':
                    // Two-character operators widen length so the scan steps over both characters
                    // and "==" is not read again as '='.
                    if ('|' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 2;
                    } else {
                        operatorPriority = 4;
                    }
                    break;
                case '&':
                    if ('&' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 3;
                    } else {
                        operatorPriority = 6;
                    }
                    break;
                case '^':
                    operatorPriority = 5;
                    break;
                case '=':
                    if ('=' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 7;
                    } else {
                        operatorPriority = 1;
                    }
                    break;
                case '!':
                    if ('=' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 7;
                    } else {
                        operatorPriority = 12;
                        operation = 2;
                    }
                    break;
                case '<':
                    if ('=' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 8;
                    } else {
                        operatorPriority = 8;
                        length = 1;
                    }
                    break;
                case '>':
                    if ('=' == exp.charAt(i + 1)) {
                        length++;
                        operatorPriority = 8;
                    } else {
                        operatorPriority = 8;
                    }
                    break;
                case '+':
                    operatorPriority = 9;
                    break;
                case '-':
                    // A '-' at the start or right after another operator or '(' is unary with
                    // priority 12, so in "3*-2" it binds to the 2 and the split is at '*'.
                    if (i == 0) {
                        operatorPriority = 12;//单项运算符
                        operation = 1;
                    }
                    else if ('=' == exp.charAt(i - 1)
                            || '|' == exp.charAt(i - 1)
                            || '&' == exp.charAt(i - 1)
                            || '^' == exp.charAt(i - 1)
                            || '!' == exp.charAt(i - 1)
                            || '<' == exp.charAt(i - 1)
                            || '>' == exp.charAt(i - 1)
                            || '+' == exp.charAt(i - 1)
                            || '-' == exp.charAt(i - 1)
                            || '*' == exp.charAt(i - 1)
                            || '/' == exp.charAt(i - 1)
                            || '%' == exp.charAt(i - 1)
                            || '(' == exp.charAt(i - 1)) {
                        operatorPriority = 12;//单项运算符
                        operation = 1;
                    }
                    else
                        operatorPriority = 9;
                    break;
                case '*':
                    operatorPriority = 10;
                    break;
                case '/':
                    operatorPriority = 10;
                    break;
                case '%':
                    operatorPriority = 10;
                    break;
                case '~':
                    operatorPriority = 12;
                    operation = 3;
                    break;
                default:
                    break;
            }
            /* 括弧の中ほど優先順位を上げる */
            operatorPriority += 12 * nest;
            /* 同じ優先順位なら右側の演算子を選ぶ */
            if (operatorPriority <= priority) {
                lop.pos = i;
                lop.size = length;
                lop.operator = operation;
                priority = operatorPriority;
            }
            i += length;
        }
        return lop;
    }
    /**
     * Strips one outer bracket pair and repeats, but only when the first '(' closes at the last
     * character: "((a))" becomes "a", while "(a)+(b)" is kept because the nesting count reaches 0
     * at index 2.
     */
    private String removeExpressionBracket(String exp) {
        int length, i, nest;
        if (exp == null)
            return exp;
        length = exp.length();
        /* 全体が括弧で囲まれていれば外す */
        if (exp.charAt(0) == '(' && exp.charAt(length - 1) == ')') {
            nest = 1;
            /* 始めと終わりを除いて、 */
            for (i = 1; i < length - 1; i++) { /* 終わりまで */
                if (exp.charAt(i) == '(')
                    nest++;
                if (exp.charAt(i) == ')')
                    nest--;
                if (nest == 0)
                    return exp;
            }
            exp = removeExpressionBracket(exp.substring(1, exp.length() - 1));
        }
        return exp;
    }
    /**
     * Pushes node, right subtree, then left subtree; popping therefore gives left operand, right
     * operand and then operator, the reverse Polish order the evaluator expects.
     */
    private void traverseTree(Node root) {
        if (root == null)
            return;
        pushStackTree(root.expression);
        if (root.right != null)
            traverseTree(root.right);
        if (root.left != null)
            traverseTree(root.left);
    }
    /**
     * A leading '-' negates the operand's value, so "-f2" with f2 = 4 gives -4; the rest goes
     * through analysisFlag and getFlag.
     */
    private int expressionToInt(String str) {
        int p;
        boolean neg;
        neg=false;
        if(str.charAt(0)=='-'){
            neg=true;
            str=str.substring(1, str.length());
        }
        p=getFlag(analysisFlag(str));
        if(neg)p=-p;
        return p;
    }
    private void pushStackTree(String str) {
        stackTree[stackTreePointer++] = str;
    }
    private String popStackTree() {
        return stackTree[--stackTreePointer];
    }
    private void pushStackPolish(int value) {
        stackPolish[stackPolishPointer++] = value;
    }
    private int popStackPolish() {
        return stackPolish[--stackPolishPointer];
    }
    /**
     * One shown choice: its caption line, its jump label, its index among all listed choices
     * before hiding, and whether it can be picked.
     */
    class Select {
        public String caption, label;
        public byte index;
        public boolean enabled;
    }
    private Select[] select;
    /**
     * menu is the number of caption lines after the command, which starts at scriptCounter; bit i
     * of flagData shows choice i, and it is enabled when the same bit is also set in
     * enableFlagData. With menu 3 and flagData 5 (binary 101), choices 0 and 2 are kept with
     * labels from tokens labelOffset and labelOffset + 2.
     */
    private boolean setSelectMenu(int menu, int flagData, int enableFlagData, int labelOffset) {
        int count, i, selectCount;
        boolean[] exist;
        exist = new boolean[menu];
        selectCount = 0;
        for (i = 0; i < menu; i++) {
            if (((1 << i) & flagData) != 0) {
                exist[i] = true;
                selectCount++;
            } else
                exist[i] = false;
        }
        // With nothing shown, all caption lines are skipped and false is returned, so tick goes on
        // after the menu.
        if (selectCount == 0) {
            scriptCounter += menu;
            return false;
        }
        select = new Select[selectCount];
        i = count = 0;
        while (count < menu) {
            if (exist[count]) {
                select[i] = new Select();
				/* 選択肢を追加 */
                select[i].label = scriptCommand[count + labelOffset];
                // Each caption is its script line from the first non-blank character;
                // scriptCounter moves past every caption line, shown or not, so the script
                // continues after the menu.
                select[i].caption = scriptSource.get(scriptCounter).substring(
                        TF.skipSpace(scriptSource.get(scriptCounter), 0),
                        scriptSource.get(scriptCounter).length());
                select[i].index = (byte) count;
                select[i].enabled = ((flagData & enableFlagData & (1 << count)) != 0);
                i++;
            }
            count++;
            scriptCounter++;
        }
        return true;
    }
}
