package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads game data from the app's files folder, where downloaded files go, and then from the APK's
 * assets. .img and .snd files are plain image and sound files under another ending.
 */
public class TStorage {
    private static final String ImagePath = "img/", ImageExt = ".img";
    private Avg avg;

    public TStorage(Context context) {
        avg = (Avg) context;
    }

    public File getFile(String path) {
        return new File(avg.getFilesDir(), path);
    }

    public InputStream open(String path) throws IOException {
        File file = getFile(path);
        if (file.exists())
            return new FileInputStream(file);
        return avg.getAssets().open(path);
    }

    /**
     * A file path of the data for players that read files: the files folder's copy, or the asset
     * copied to the cache.
     */
    public String getPath(String path) throws IOException {
        File file = getFile(path);
        if (file.exists())
            return file.getPath();
        File cache = new File(avg.getCacheDir(), path);
        if (!cache.exists()) {
            try (InputStream in = avg.getAssets().open(path)) {
                copy(in, cache);
            }
        }
        return cache.getPath();
    }

    public static void copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    /**
     * Returns the lines of a text file, or null when it is absent.
     */
    public List<String> loadScript(String path) {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {
            return null;
        }
        return lines;
    }

    /**
     * Takes a path such as img/NAME.img, or a bare name, which is looked up as img/NAME.img.
     * Returns null when the image is absent.
     */
    public Bitmap loadImage(String name) {
        if (name.indexOf('/') < 0)
            name = ImagePath + name + ImageExt;
        try (InputStream in = open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.log("image not found:" + name);
            return null;
        }
    }

    public void putStorageJpeg(String name, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(getFile(name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out);
        } catch (IOException e) {
            LogUtil.log("IOException:" + e);
        }
    }
}
