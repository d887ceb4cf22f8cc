package es.garnelor.mylibrary.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import es.garnelor.mylibrary.AppState;
import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Remote pictures shown in ImageViews. Each URL is downloaded once on a background thread into a
 * file cache (the app's cache dir) and kept decoded in a memory cache; the picture is set on the
 * main thread.
 */
public class ImageLoader {

    private static ImageLoader mInstance;
    // Pictures are cropped to 600 px at most (BaseFormActivity), so they are shown at that size.
    private static final int REQUIRED_SIZE = 600;

    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    // The URL each view waits for, so a reused view (list rows) does not get an older picture.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mInstance = this;
    }

    /** The loader created last (by AppMyLib.onCreate). */
    public static ImageLoader getInstance() {
        return mInstance;
    }

    public void DisplayImage(String url, ImageView imageView) {
        DisplayImage(url, imageView, null);
    }

    /**
     * With a callback the Bitmap (null when the download failed) goes to it instead of the view.
     * An empty URL shows nothing and requests nothing.
     */
    public void DisplayImage(final String url, final ImageView imageView, final Callback callback) {
        if (url == null || url.isEmpty()) return;
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            show(imageView, bitmap, callback);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded != null) memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) show(imageView, loaded, callback);
                    }
                });
            }
        });
    }

    private void show(ImageView imageView, Bitmap bitmap, Callback callback) {
        if (callback != null) callback.execute(bitmap);
        else if (bitmap != null) imageView.setImageBitmap(bitmap);
    }

    /** Drops the URL's picture from both caches, so the next display downloads it again. */
    public void removeCache(String url) {
        if (url == null) return;
        memoryCache.remove(url);
        getFileCache(url).delete();
    }

    /** The cache file of the URL (it exists once the picture was downloaded). */
    public File getFileCache(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    /** From the file cache, or downloaded into it; null on failure. */
    private Bitmap getBitmap(String url) {
        File file = getFileCache(url);
        if (file.exists()) {
            Bitmap bitmap = decodeFile(file, REQUIRED_SIZE);
            if (bitmap != null) return bitmap;
        }
        // A URL without scheme is a path on the API server, as the requests' ones.
        String fullUrl = url.startsWith("http") ? url : AppState.API_URL + url;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(fullUrl).openConnection();
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(file);
            Utils.copy(in, out);
            out.close();
            in.close();
            http.disconnect();
            return decodeFile(file, REQUIRED_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
    }

    /**
     * Decodes the file scaled down by powers of 2 while both sides stay at least requiredSize.
     * Null when the file is missing or not a picture.
     */
    public Bitmap decodeFile(File file, int requiredSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int scale = 1;
        while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
