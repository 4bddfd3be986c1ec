package cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import www.bceao.object.AppController;

/**
 * Offline copy of the last server answers, one file per key in the application's cache folder.
 * Screens write each successful response and read it back when a request fails.
 */
public class FileCache {

    /**
     * A key may hold "/" (image paths), so the folders it names are created.
     */
    private File file(String key) {
        File file = new File(AppController.getInstance().getCacheDir(), key);
        file.getParentFile().mkdirs();
        return file;
    }

    public void write(String key, String text) {
        try {
            Files.write(file(key).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String read(String key) {
        try {
            return new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void saveBitmap(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Bitmap loadBitmap(String key) {
        return BitmapFactory.decodeFile(file(key).getPath());
    }
}
