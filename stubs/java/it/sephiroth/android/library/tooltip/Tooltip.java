// Stand-in for the sephiroth tooltip library (not served here): shows a text in a PopupWindow beside
// an anchor view until a touch allowed by its close policy or its timeout dismisses it.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    /** Only RIGHT is used: the tooltip sits beside the anchor's right edge. */
    public enum Gravity {
        RIGHT
    }

    /**
     * Which touches dismiss the tooltip: insidePolicy/outsidePolicy(close on touch, consume). The
     * consume flag is accepted and has no effect: the popup is not focusable, so touches outside
     * it reach the screen anyway, and the tooltip itself has nothing to click.
     */
    public static final class ClosePolicy {
        boolean insideClose, outsideClose;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            return this;
        }
    }

    /** Accepted for the callers; the stand-in tooltip does not float. */
    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public static final class Builder {
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout, activateDelay, showDelay;
        CharSequence text;
        int maxWidth;
        boolean withArrow;

        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            return this;
        }

        /** timeout: milliseconds after showing when the tooltip closes by itself (0 = never). */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        /** Touches are ignored by the close policy for this long after showing. */
        public Builder activateDelay(long delay) {
            this.activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            this.showDelay = delay;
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

        public Builder withArrow(boolean withArrow) {
            this.withArrow = withArrow;
            return this;
        }

        /** Accepted for the callers; the stand-in draws no overlay. */
        public Builder withOverlay(boolean withOverlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Context context;
    private final Builder builder;
    private PopupWindow popup;
    private long shownAt;

    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    /** Shows the tooltip after the builder's show delay. */
    public void show() {
        builder.anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        }, builder.showDelay);
    }

    private void showNow() {
        final View anchor = builder.anchor;
        // The anchor's window may be gone (screen closed during the show delay).
        if (anchor.getWindowToken() == null) {
            return;
        }
        TextView textView = new TextView(context);
        // With the anchor on the left the arrow points back at it.
        textView.setText(builder.withArrow ? "\u25C0 " + builder.text : builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#DD333333"));
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        if (builder.maxWidth > 0) {
            textView.setMaxWidth(builder.maxWidth);
        }

        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                if (!outside && event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if (SystemClock.uptimeMillis() - shownAt >= builder.activateDelay
                        && (outside ? builder.closePolicy.outsideClose : builder.closePolicy.insideClose)) {
                    hide();
                }
                // Handled here, so the popup does not close itself on touches the policy ignores.
                return true;
            }
        });
        // Gravity.RIGHT: beside the anchor's right edge, level with its top.
        popup.showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
        shownAt = SystemClock.uptimeMillis();

        if (builder.closeTimeout > 0) {
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, builder.closeTimeout);
        }
    }

    private void hide() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
