/*
 * Keeps the flags and settings in SharedPreferences rather than in fields. Flags and Environment
 * hold no state of their own and pass each read and write to the outer helpers, which build one
 * key from a prefix and an index, such as global3 or kidoku12. A key never written reads back as
 * the default its getter passes.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Data kept across restarts: the global flags and the player's settings. Every change is saved
 * at once.
 */
public class GlobalData {
    public Flags flags = new Flags();
    public Environment environment = new Environment();
    private SharedPreferences preferences;

    /**
     * Only opens the preferences file; no value is read until a getter asks for it.
     */
    public GlobalData(Context context) {
        preferences = context.getSharedPreferences("globaldata", Context.MODE_PRIVATE);
    }

    private int getInt(String key, int value) {
        return preferences.getInt(key, value);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a get
     * made right after sees the new value.
     */
    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * An inner, non-static class, so it reaches the outer preferences and can only be created
     * through a GlobalData instance.
     */
    public class Flags {
        public int getGlobalFlag(int index) {
            return getInt("global" + index, 0);
        }

        public void setGlobalFlag(int index, int value) {
            putInt("global" + index, value);
        }

        public boolean getTitleMenuFlag(int index) {
            return getBoolean("titlemenu" + index, false);
        }

        public void setTitleMenuFlag(int index, boolean value) {
            putBoolean("titlemenu" + index, value);
        }

        /**
         * Each index is its own key; an index never set reads false.
         */
        public boolean getKidokuFlag(int index) {
            return getBoolean("kidoku" + index, false);
        }

        public void setKidokuFlag(int index, boolean value) {
            putBoolean("kidoku" + index, value);
        }

        public void setAlbumFlag(int index, boolean value) {
            putBoolean("album" + index, value);
        }

        public void setMemoryFlag(int index, boolean value) {
            putBoolean("memory" + index, value);
        }

        /**
         * Sets bit index of select flag selectNo.
         */
        public void addSelectFlag(int selectNo, int index) {
            // Worked example: with select2 holding 5 (bits 0 and 2), index 1 stores 5 | 2 = 7.
            // Setting a bit that is already set leaves the value as it was. Java uses only the low
            // five bits of the shift count, so index 32 sets bit 0 again.
            putInt("select" + selectNo, getInt("select" + selectNo, 0) | (1 << index));
        }
    }

    /**
     * Defaults when nothing is saved: effects, vibration and voice on, skip off, voice volume 100
     * and no downloaded files.
     */
    public class Environment {
        public boolean getEffectMode() {
            return getBoolean("effectmode", true);
        }

        /**
         * Skip all messages, read or not.
         */
        public boolean getSkipMode() {
            return getBoolean("skipmode", false);
        }

        public boolean getVibrationMode() {
            return getBoolean("vibrationmode", true);
        }

        public boolean getVoiceMode() {
            return getBoolean("voicemode", true);
        }

        public int getVoiceVolume() {
            return getInt("voicevolume", 100);
        }

        /**
         * TDownloadFiles2.start stores the number of files fetched before the first failure, or
         * all of them.
         */
        public int getDownloadedFiles() {
            return getInt("downloadedfiles", 0);
        }

        public void setDownloadedFiles(int count) {
            putInt("downloadedfiles", count);
        }
    }
}
