/*
 * Turns the running game into a JSON object per slot and back. save gathers the script position,
 * the call stack, the local flags, the message state, the sounds and every image layer's parameter
 * string, writes them as UTF-8, then makes the thumbnail. load reads that object, pushes the state
 * into the script, the message window, the media player and the layer map, and finally restarts
 * the script at the saved name and counter. The keys written by save are the ones load reads, so
 * both methods must change together.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Save slots: saveN.dat in the files folder holds the resume point and the local data, and
 * saveN.jpg a thumbnail of the screen.
 */
public class TSaveLoad {
    private Avg avg;

    public TSaveLoad(Context context) {
        avg = (Avg) context;
    }

    private File file(int slot) {
        return avg.tstorage.getFile("save" + slot + ".dat");
    }

    public boolean exists(int slot) {
        return file(slot).exists();
    }

    /**
     * Writes the slot while autosave is on.
     */
    public void save(int slot) {
        LocalData.Script script = avg.localdata.script;
        // With autosave off, the slot and its thumbnail are left as they were.
        if (!script.getAutoSave())
            return;
        try {
            JSONObject o = new JSONObject();
            o.put("name", script.getStatus().getName2());
            o.put("counter", script.getStatus().getCounter());
            o.put("flags", new JSONArray(avg.localdata.flags.local));
            JSONArray stack = new JSONArray();
            for (ScriptStatus s : script.stack)
                stack.put(new JSONArray().put(s.name).put(s.counter));
            o.put("stack", stack);
            o.put("message", script.getMessage());
            o.put("frame", script.getFrameImage());
            o.put("mode", avg.tMessage.meswin.getMode());
            o.put("voice", script.getVoice());
            o.put("voice2", script.getVoice2());
            o.put("bgm", script.getBGM());
            o.put("bgmloop", script.getBGMLoop());
            o.put("se", script.getSE());
            o.put("negative", script.getNegative());
            o.put("savetitle", script.getSaveTitle());
            JSONObject layers = new JSONObject();
            for (Map.Entry<String, TImageDelta> e : avg.tCanvasDelta.layerMap.entrySet())
                layers.put(e.getKey(), e.getValue().getParam());
            o.put("layers", layers);
            try (FileOutputStream out = new FileOutputStream(file(slot))) {
                out.write(o.toString().getBytes("UTF-8"));
            }
            // The thumbnail is made only after the data file is written; an exception in the write
            // skips it.
            avg.tCanvasDelta.makeThumbnail("save" + slot + ".jpg");
        } catch (JSONException | IOException e) {
            LogUtil.log("save failed:" + e);
        }
    }

    /**
     * Restores the slot into the running game and resumes at its line; false when it cannot.
     */
    public boolean load(int slot) {
        JSONObject o;
        try (FileInputStream in = new FileInputStream(file(slot))) {
            byte[] data = new byte[(int) file(slot).length()];
            in.read(data);
            o = new JSONObject(new String(data, "UTF-8"));
        } catch (JSONException | IOException e) {
            LogUtil.log("load failed:" + e);
            return false;
        }
        LocalData.Script script = avg.localdata.script;
        JSONArray flags = o.optJSONArray("flags");
        // Local flags are restored by index, in the order they were saved.
        for (int i = 0; i < flags.length(); i++)
            avg.localdata.flags.setLocalFlag(i, flags.optInt(i));
        JSONArray stack = o.optJSONArray("stack");
        for (int i = 0; i < stack.length(); i++) {
            ScriptStatus s = new ScriptStatus();
            s.name = stack.optJSONArray(i).optString(0);
            s.counter = stack.optJSONArray(i).optInt(1);
            // Entries are pushed back in the order they were saved.
            script.pushStack(s);
        }
        script.setMessage(o.optString("message"));
        script.setFrameImage(o.optInt("frame"));
        script.setVoice(text(o, "voice"));
        script.setVoice2(text(o, "voice2"));
        script.setNegative(o.optBoolean("negative"));
        script.setSaveTitle(o.optString("savetitle"));
        avg.tMessage.meswin.setMode(o.optInt("mode"));
        // addString with from equal to the length shows the saved message already typed out.
        if (!script.getMessage().isEmpty())
            avg.tMessage.meswin.addString(script.getMessage(), script.getMessage().length());
        // text returns null both for a JSON null and for a missing key, because isNull is true for
        // either; a BGM that was null when saved is therefore not played.
        if (text(o, "bgm") != null) {
            script.setBGM(text(o, "bgm"), o.optInt("bgmloop"));
            avg.tmediaplayer.play(0, script.getBGM(), false, script.getBGMLoop());
        }
        if (text(o, "se") != null) {
            script.setSE(text(o, "se"), 0);
            // The sound effect is restarted with loop 0, so it repeats without end.
            avg.tmediaplayer.play(1, script.getSE(), false, 0);
        }
        JSONObject layers = o.optJSONObject("layers");
        for (Iterator<String> it = layers.keys(); it.hasNext(); ) {
            String name = it.next();
            TImageDelta dc = new TImageDelta(avg, name);
            dc.setParam(layers.optString(name));
            // A new TImageDelta replaces any layer of the same name in the map.
            avg.tCanvasDelta.layerMap.put(name, dc);
        }
        avg.tCanvasDelta.layerOrder = null;
        // Whether the game resumes, and so the result of load, is decided by nextScript at the
        // saved script name and counter.
        return avg.tScript.nextScript(o.optString("name"), o.optInt("counter"));
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }
}
