/*
 * Holds the game in progress as plain fields and writes nothing to disk itself. Avg.cleanScript
 * swaps in a fresh instance, so each new game starts from these initial values. Script carries the
 * current ScriptStatus, the last message, voice, sound and frame state, and a call stack of
 * ScriptStatus entries. Flags holds the local flags as an int array.
 */
package net.torrario.avg.mml_gp;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the game being played: the script's position and display state, and the local
 * flags. A save writes it and Continue reads it back.
 */
public class LocalData {
    public Script script = new Script();
    public Flags flags;

    public LocalData(int localFlagSize) {
        // The array is twice localFlagSize: with Settings' 100 it has 200 entries, indices 0 to
        // 199.
        flags = new Flags(localFlagSize * 2);
    }

    public class Script {
        /**
         * The class has a getter but no setter for this, so callers change the returned object in
         * place.
         */
        private ScriptStatus status = new ScriptStatus();
        /**
         * message and saveTitle start empty; voice, voice2, bgm and se stay null until set.
         */
        private String message = "";
        private String voice, voice2;
        private boolean negative;
        private boolean autoSave = true;
        private int frameImage;
        private String saveTitle = "";
        private String bgm, se;
        private int bgmLoop;
        /**
         * pushStack stores the object it is given, so later changes to that object also change the
         * stacked entry.
         */
        public List<ScriptStatus> stack = new ArrayList<ScriptStatus>();

        public ScriptStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getVoice() {
            return voice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        public String getVoice2() {
            return voice2;
        }

        public void setVoice2(String voice2) {
            this.voice2 = voice2;
        }

        public boolean getNegative() {
            return negative;
        }

        public void setNegative(boolean negative) {
            this.negative = negative;
        }

        public boolean getAutoSave() {
            return autoSave;
        }

        public void setAutoSave(boolean autoSave) {
            this.autoSave = autoSave;
        }

        public int getFrameImage() {
            return frameImage;
        }

        public void setFrameImage(int frameImage) {
            this.frameImage = frameImage;
        }

        public String getSaveTitle() {
            return saveTitle;
        }

        public void setSaveTitle(String saveTitle) {
            this.saveTitle = saveTitle;
        }

        public String getBGM() {
            return bgm;
        }

        public int getBGMLoop() {
            return bgmLoop;
        }

        public void setBGM(String bgm, int loop) {
            this.bgm = bgm;
            bgmLoop = loop;
        }

        public String getSE() {
            return se;
        }

        /**
         * The SE that loops without end; the script passes loop 0.
         */
        public void setSE(String se, int loop) {
            this.se = se;
        }

        public void pushStack(ScriptStatus s) {
            stack.add(s);
        }

        /**
         * Returns the last pushed entry, or an empty one when the stack is empty.
         */
        public ScriptStatus popStack() {
            // The empty entry has name and name2 null and counter 0, so callers never get a null
            // status.
            if (stack.isEmpty())
                return new ScriptStatus();
            // Entries come off the end: push A, then B, and B pops first.
            return stack.remove(stack.size() - 1);
        }
    }

    public class Flags {
        public int[] local;

        /**
         * The constructor is private, so only LocalData creates Flags; every value starts at 0.
         */
        private Flags(int size) {
            local = new int[size];
        }

        public int getLocalFlag(int index) {
            // The index must lie in 0 to local.length - 1, or the array access throws
            // ArrayIndexOutOfBoundsException.
            return local[index];
        }

        public void setLocalFlag(int index, int value) {
            local[index] = value;
        }
    }
}
