package es.garnelor.mylibrary;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces read from the app's assets, each path loaded once and kept.
 */
public class FontManager {

    private static FontManager mInstance;
    private final Context mContext;
    private final Map<String, Typeface> fonts = new HashMap<>();

    private FontManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FontManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FontManager(context);
        }
        return mInstance;
    }

    /**
     * assetPath is relative to the assets folder, e.g. "fonts/x.ttf".
     */
    public synchronized Typeface loadFont(String assetPath) {
        Typeface font = fonts.get(assetPath);
        if (font == null) {
            font = Typeface.createFromAsset(mContext.getAssets(), assetPath);
            fonts.put(assetPath, font);
        }
        return font;
    }
}
