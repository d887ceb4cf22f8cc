package es.garnelor.mylibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the library and the app: text, JSON, dates, files, views.
 */
public class Utils {

    //--------------------------------------------------------
    // Texto y JSON

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when the key is missing, holds JSON null or the text "null", or is an empty text.
     */
    public static boolean isEmpty(JSONObject data, String key) {
        if (data == null || !data.has(key) || data.isNull(key)) return true;
        String value = data.optString(key);
        return value.isEmpty() || value.equals("null");
    }

    /** The key's value as text, or null when isEmpty(data, key). */
    public static String getValue(JSONObject data, String key) {
        return isEmpty(data, key) ? null : data.optString(key);
    }

    /**
     * The key's object; an object sent as JSON text is parsed. Null when the key holds neither.
     */
    public static JSONObject getJSONObject(JSONObject data, String key) throws JSONException {
        Object value = data.opt(key);
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) return new JSONObject((String) value);
        return null;
    }

    /**
     * Joins the server's messages (each key holds a text or an array of texts), one a line.
     */
    public static String procesarRequest(JSONObject messages) throws JSONException {
        StringBuilder text = new StringBuilder();
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            Object value = messages.get(keys.next());
            if (value instanceof JSONArray) {
                JSONArray list = (JSONArray) value;
                for (int i = 0; i < list.length(); i++) {
                    if (text.length() > 0) text.append("\n");
                    text.append(list.getString(i));
                }
            } else {
                if (text.length() > 0) text.append("\n");
                text.append(value.toString());
            }
        }
        return text.toString();
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    //--------------------------------------------------------
    // Fechas y formatos

    /**
     * Rewrites a date text from one pattern to another. Empty text gives "", and text that does
     * not match fromFormat is returned as it is.
     */
    public static String FormateDate(String fromFormat, String toFormat, String date) {
        if (isEmpty(date)) return "";
        try {
            Date d = new SimpleDateFormat(fromFormat, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(toFormat, Locale.getDefault()).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    /** A duration in seconds shown with a time pattern, e.g. 125 and "mm:ss" give "02:05". */
    public static String formatTime(long seconds, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(seconds * 1000));
    }

    /** "1500.0" with '.' gives "$1.500"; decimals, if any, follow the other separator. */
    public static String formatCurrency(String amount, char thousandsSeparator) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setGroupingSeparator(thousandsSeparator);
        symbols.setDecimalSeparator(thousandsSeparator == '.' ? ',' : '.');
        return "$" + new DecimalFormat("#,##0.##", symbols).format(Double.parseDouble(amount));
    }

    public static String currentDateTimeStr(String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    //--------------------------------------------------------
    // Sistema

    /** The installed versionCode, 0 if the package cannot be read. */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the camera may be used; otherwise asks for it with request code 123, which
     * BaseFormActivity.onRequestPermissionsResult handles.
     */
    public static boolean checkPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 123);
        return false;
    }

    /** Copies every entry of the data map into the intent as a text extra. */
    public static void putExtra(Intent intent, Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
    }

    /** Opens a mail app with the text addressed to AppState.REPORT_MAIL. */
    public static void SendMail(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppState.REPORT_MAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - Reporte");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The context may be the application (uncaught errors), so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //--------------------------------------------------------
    // Ficheros

    /** Appends the text to the file, creating it if needed. */
    public static void PutInFile(File file, String text) {
        try {
            FileWriter out = new FileWriter(file, true);
            out.write(text);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean copyFile(String fromPath, String toPath) {
        return CopyStream(fromPath, toPath);
    }

    /** Copies what is left of in to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** Copies the file at inPath over outPath; false on any error. */
    public static boolean CopyStream(String inPath, String outPath) {
        try {
            InputStream in = new FileInputStream(inPath);
            OutputStream out = new FileOutputStream(outPath);
            copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSDCardWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //--------------------------------------------------------
    // Vistas

    /** A drawable tinted with the color, as a map marker icon. */
    public static BitmapDescriptor vectorToBitmap(int idDrawable, int color, Context context) {
        Drawable drawable = AppCompatResources.getDrawable(context, idDrawable).mutate();
        // A shape without size has no intrinsic size; draw it 1 pixel wide then.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        DrawableCompat.setTint(drawable, color);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** Shows the bitmap cropped to a circle; a null bitmap leaves the view as it is. */
    public static void ImgCircule(ImageView imageView, Bitmap bitmap) {
        if (bitmap == null) return;
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        round.setCircular(true);
        imageView.setImageDrawable(round);
    }

    /** Tints the view's compound drawables with the color resource. */
    public static void drawableTint(TextView view, int idColor, Context context) {
        int color = ContextCompat.getColor(context, idColor);
        for (Drawable d : view.getCompoundDrawables()) {
            if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void hideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Hides the keyboard on a touch; the touch goes on to the view. */
    public static View.OnTouchListener onToucHideKey(final Activity activity) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoard(activity);
                return false;
            }
        };
    }

    /** Paints the view's background with idColorPress while it is pressed, else idColorNormal. */
    public static View.OnTouchListener ViewPress(final int idColorPress, final int idColorNormal) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(ContextCompat.getColor(v.getContext(), idColorPress));
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundColor(ContextCompat.getColor(v.getContext(), idColorNormal));
                }
                return false;
            }
        };
    }

    /** Makes the popup show its items' icons (the support PopupMenu hides them). */
    public static void setForceShowIcon(PopupMenu popup) {
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the list the height of all its rows (plus the dividers when withDividers), so it
     * does not scroll inside its parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean withDividers) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        if (withDividers && adapter.getCount() > 1) {
            height += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }

    /** Colors the status bar with primary_dark. */
    public static void setTaskBarColored(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
        }
    }

    /**
     * Opens a view: it becomes visible and grows from the hidden scale to the shown one. With
     * fromTop it grows from its top edge, otherwise from its centre.
     */
    public static class ScaleAnimToShow extends ScaleAnimation {
        public ScaleAnimToShow(float shownX, float hiddenX, float shownY, float hiddenY,
                               int duration, View view, boolean fromTop) {
            super(hiddenX, shownX, hiddenY, shownY, RELATIVE_TO_SELF, 0.5f,
                    RELATIVE_TO_SELF, fromTop ? 0f : 0.5f);
            setDuration(duration);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes a view: it shrinks from the shown scale to the hidden one and is then GONE. With
     * fromTop it shrinks towards its top edge, otherwise towards its centre.
     */
    public static class ScaleAnimToHide extends ScaleAnimation {
        public ScaleAnimToHide(float shownX, float hiddenX, float shownY, float hiddenY,
                               int duration, final View view, boolean fromTop) {
            super(shownX, hiddenX, shownY, hiddenY, RELATIVE_TO_SELF, 0.5f,
                    RELATIVE_TO_SELF, fromTop ? 0f : 0.5f);
            setDuration(duration);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }
}
