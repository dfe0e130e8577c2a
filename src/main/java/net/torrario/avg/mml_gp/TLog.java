package net.torrario.avg.mml_gp;

import java.util.ArrayList;
import java.util.List;

/**
 * The backlog: every message and #log text with its voice.
 */
public class TLog {
    public final List<String> text = new ArrayList<String>();
    public final List<String> voice = new ArrayList<String>();

    public void add(String text, String voice) {
        this.text.add(text);
        this.voice.add(voice);
    }

    /**
     * Appends to the last entry, or adds one when the log is empty.
     */
    public void addplus(String text, String voice) {
        if (this.text.isEmpty()) {
            add(text, voice);
            return;
        }
        int last = this.text.size() - 1;
        this.text.set(last, this.text.get(last) + text);
        this.voice.set(last, voice);
    }
}
