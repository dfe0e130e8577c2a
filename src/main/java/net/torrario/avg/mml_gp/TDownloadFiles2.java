package net.torrario.avg.mml_gp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches files from the content server into the files folder, where TStorage looks first. The
 * server lists its files in files.txt, one path a line.
 */
public class TDownloadFiles2 {
    private static final String ListName = "files.txt";
    private Avg avg;
    private Handler handler = new Handler(Looper.getMainLooper());

    public TDownloadFiles2(Context context) {
        avg = (Avg) context;
    }

    /**
     * Fetches every listed file and counts them; with wait the script waits until it is done. A
     * server that does not answer is reported and the script goes on.
     */
    public void start(final boolean wait) {
        if (wait)
            avg.setPhase(24);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                String error = null;
                try {
                    for (String name : list()) {
                        fetchFile(name);
                        count++;
                    }
                } catch (IOException e) {
                    error = "download failed:" + e.getMessage();
                }
                final int files = count;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        avg.globaldata.environment.setDownloadedFiles(files);
                        if (message != null)
                            Toast.makeText(avg, message, Toast.LENGTH_SHORT).show();
                        if (wait)
                            avg.setPhase(10);
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches one file, then returns to the stacked phase.
     */
    public void fetch(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchFile(path);
                } catch (IOException e) {
                    LogUtil.log("fetch failed:" + path + " " + e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        avg.setPhase(avg.getPhaseStack());
                    }
                });
            }
        }).start();
    }

    private List<String> list() throws IOException {
        List<String> names = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(avg.settings.contentServer + ListName).openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; )
                if (!line.isEmpty())
                    names.add(line);
        }
        return names;
    }

    private void fetchFile(String path) throws IOException {
        try (InputStream in = new URL(avg.settings.contentServer + path).openStream()) {
            TStorage.copy(in, avg.tstorage.getFile(path));
        }
    }
}
