/*
 * A compound button that inflates ctr_botton into itself and takes its label and icon from the
 * btn_text and btn_icon XML attributes. It gives press feedback through a touch listener that
 * Utils.ViewPress builds from the primary_light and transparent colors.
 */
package es.garnelor.mylibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.Utils;

/**
 * Botón con textview e imageView
 */

public class BottonLayout extends LinearLayout {
	ImageView btnIcon;
	TextView btnText;

	public BottonLayout(Context context) {
		super(context);
		init(null);
	}

	public BottonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ctr_botton, this, true);
		btnIcon = (ImageView) findViewById(R.id.btnIcon);
		setOnTouchListener(Utils.ViewPress(R.color.primary_light, R.color.transparent));
		btnText = (TextView) findViewById(R.id.btnText);


		// A click listener that does nothing; setting it also makes the layout clickable.
		android.view.View.OnClickListener l = new android.view.View.OnClickListener() {
			public void onClick(View arg0) {}
		};

		this.setOnClickListener(l);
		// When built from code with no attributes, the text and icon stay as the inflated layout
		// defines them.
		if (attrs == null)
			return;
		TypedArray at = this.getContext().obtainStyledAttributes(attrs, R.styleable.BottonLayout);
		String textoBoton = at.getString(R.styleable.BottonLayout_btn_text);
		btnText.setText(textoBoton);
		Drawable icon = at.getDrawable(R.styleable.BottonLayout_btn_icon);
		btnIcon.setImageDrawable(icon);

		at.recycle();
	}

	public void setBtnText(String text) {
		btnText.setText(text);

	}

	public void setBtnTextRes(int resId) {
		btnText.setText(getContext().getString(resId));

	}

	public void setBtnIconRes(int resId) {
		btnIcon.setImageResource(resId);
	}

	int color_2;

	/**
	 * Tints the text and the icon with the same color; the icon gets it through a color filter.
	 */
	public void setColor(int color) {
		color_2 = color;
		btnText.setTextColor(color);
		btnIcon.setColorFilter(color);
	}
}
