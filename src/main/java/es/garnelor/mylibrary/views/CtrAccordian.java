/*
 * An accordion like Accordian, except that every panel is set to GONE while the children are
 * registered, so only the first panel, which then gets a show animation, starts open. Each child's
 * index-0 view is its title and its index-1 view is its panel, kept at the same index in two
 * parallel lists. Clicking a title shows its panel if hidden, starts hide animations on every
 * other panel and deselects their titles.
 */
package es.garnelor.mylibrary.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garnelor.mylibrary.Utils;

import java.util.Vector;

/**
 * Un tipo de vista con efecto de ver mas Acordian; cada hijo tiene el título en la posición 0 y el panel en la 1.
 */
@SuppressLint("DrawAllocation")
public class CtrAccordian extends LinearLayout {
    /**
     * Same order as listTitle; position i in both lists is one tab.
     */
    Vector<LinearLayout> listPanel;
    Vector<TextView> listTitle;

    private android.view.View.OnClickListener clicktab = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < listTitle.size(); i++) {
                TextView title = listTitle.get(i);
                LinearLayout panel = listPanel.get(i);
                // Matching is by id, so titles need distinct ids.
                if (title.getId() == v.getId()) {
                    // An open tab is not collapsed by clicking its own title again.
                    if (panel.getVisibility() != View.VISIBLE) {
                        panel.startAnimation(new Utils.ScaleAnimToShow(1.0f, 1.0f, 1.0f,
                                0.0f, 500, panel, true));
                        title.setSelected(true);
                    }

                } else {
                    panel.startAnimation(new Utils.ScaleAnimToHide(1.0f, 1.0f, 1.0f,
                            0.0f, 500, panel, true));
                    title.setSelected(false);
                }
            }
        }
    };

    public CtrAccordian(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public CtrAccordian(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CtrAccordian(Context context) {
        super(context);
        setup();
    }

    protected void setup() {

        listTitle = new Vector<TextView>();
        listPanel = new Vector<LinearLayout>();

    }

    @Override
    protected void onFinishInflate() {
        TextView title = null;

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup tab = (ViewGroup) this.getChildAt(i);

            if (tab instanceof LinearLayout) {
                title = (TextView) tab.getChildAt(0);
            }
            // Null when the child has fewer than two views; the check below skips it.
            LinearLayout panel = (LinearLayout) tab.getChildAt(1);
            if (title == null || panel == null)
                continue;
            // Hidden here so every tab starts closed, and a later click passes the not-visible
            // check and runs the show animation.
            panel.setVisibility(View.GONE);
            title.setOnClickListener(clicktab);

            listTitle.add(title);
            listPanel.add(panel);

        }
        if (listPanel.size() > 0) {
            LinearLayout panel = listPanel.get(0);
            TextView title2 = listTitle.get(0);
            panel.startAnimation(new Utils.ScaleAnimToShow(1.0f, 1.0f, 1.0f,
                    0.0f, 500, panel, true));
            title2.setSelected(true);
        }

        super.onFinishInflate();
    }

}
