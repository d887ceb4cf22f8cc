// Stand-in for the tooltip library: shows the text in a TextView over the anchor's window at the anchor,
// after the show delay, until the close timeout or a touch; arrow, overlay and animation are not drawn.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Tooltip {
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** Tooltips on screen by builder id; showing one replaces the earlier one with its id. */
    static final Map<Integer, TooltipView> showing = new HashMap<>();

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout, activateDelay, showDelay;
        CharSequence text;
        int maxWidth, styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            closeTimeout = timeout;
            return this;
        }

        public Builder activateDelay(long delay) {
            activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /** A full-window layer holding the text; touches it does not consume go on to the views below. */
    public static class TooltipView {
        final Builder b;
        final FrameLayout layer;
        final TextView textView;
        final Handler handler = new Handler(Looper.getMainLooper());
        long activeAt;

        TooltipView(Context context, Builder builder) {
            b = builder;
            layer = new FrameLayout(context);
            textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) textView.setMaxWidth(builder.maxWidth);
            layer.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN || SystemClock.uptimeMillis() < activeAt) return false;
                    Rect r = new Rect();
                    textView.getHitRect(r);
                    boolean inside = r.contains((int) event.getX(), (int) event.getY());
                    if (inside ? b.closePolicy.insideClose : b.closePolicy.outsideClose) hide();
                    return inside ? b.closePolicy.insideConsume : b.closePolicy.outsideConsume;
                }
            });
        }

        public void show() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attach();
                }
            }, b.showDelay);
        }

        void attach() {
            if (b.anchor.getWindowToken() == null) return;
            TooltipView old = showing.put(b.id, this);
            if (old != null) old.hide();
            ViewGroup root = (ViewGroup) b.anchor.getRootView();
            int[] a = new int[2], r = new int[2];
            b.anchor.getLocationInWindow(a);
            root.getLocationInWindow(r);
            int ax = a[0] - r[0], ay = a[1] - r[1], aw = b.anchor.getWidth(), ah = b.anchor.getHeight();
            textView.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            int tw = textView.getMeasuredWidth(), th = textView.getMeasuredHeight();
            int x = ax + (aw - tw) / 2, y = ay + (ah - th) / 2;
            switch (b.gravity) {
                case BOTTOM: y = ay + ah; break;
                case TOP: y = ay - th; break;
                case LEFT: x = ax - tw; break;
                case RIGHT: x = ax + aw; break;
                default: break;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textView.getLayoutParams();
            lp.leftMargin = Math.max(0, Math.min(x, root.getWidth() - tw));
            lp.topMargin = Math.max(0, y);
            root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activeAt = SystemClock.uptimeMillis() + b.activateDelay;
            if (b.closeTimeout > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, b.closeTimeout);
            }
        }

        void hide() {
            handler.removeCallbacksAndMessages(null);
            if (showing.get(b.id) == this) showing.remove(b.id);
            if (layer.getParent() != null) ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }
}
