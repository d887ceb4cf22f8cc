/*
 * A button whose typeface is loaded through the FontManager singleton from a font file under
 * fonts/ chosen in XML, with an optional icon code put in front of its text.
 */
package es.garnelor.mylibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import es.garnelor.mylibrary.FontManager;
import es.garnelor.mylibrary.R;

public class ButtonIcon extends AppCompatButton {



    /**
     * When built from code, no font or icon is applied.
     */
    public ButtonIcon(Context context) {
        super(context);

    }

    public ButtonIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ButtonIcon);
        String customFont = a.getString(R.styleable.ButtonIcon_customFont);
        String iconCode = a.getString(R.styleable.ButtonIcon_iconCode);
        // Without a customFont attribute, the name in the fontawesome string resource is used, so
        // the loaded path is "fonts/" followed by that name.
        if(customFont==null)
            customFont=getContext().getString(R.string.fontawesome);

        Typeface font;
        font=FontManager.getInstance(getContext()).loadFont("fonts/" + customFont);
        // Two spaces separate the icon, when there is one, from the button's own text.
        if (iconCode != null) setText(iconCode+"  "+getText());

        setTypeface(font);
        a.recycle();


    }



}
