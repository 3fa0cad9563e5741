/* Stand-in for it.sephiroth.android.library.tooltip (not served here): a small PopupWindow tooltip. It
   shows the builder's text in a rounded dark bubble above (TOP) or below (BOTTOM) the anchor view or
   point, after showDelay, and hides itself after the close policy's timeout or on hide(). */
package it.sephiroth.android.library.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity {
        TOP, BOTTOM
    }

    public static final class ClosePolicy {
        /* Touches never close the tooltip: only its timeout or hide() do. */
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy();

        private ClosePolicy() {
        }
    }

    public static final class AnimationBuilder {
        /* A slow up-and-down float of a few pixels. */
        public static final AnimationBuilder DEFAULT = new AnimationBuilder(8, 400);

        final int radius;
        final long duration;

        private AnimationBuilder(int radius, long duration) {
            this.radius = radius;
            this.duration = duration;
        }
    }

    public static final class Builder {
        final int id;
        CharSequence text;
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_NONE;
        long closeTimeout;
        long activateDelay;
        long showDelay;
        int maxWidth;
        boolean withArrow;
        boolean withOverlay;
        int styleId;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.anchorPoint = null;
            this.gravity = gravity;
            return this;
        }

        public Builder anchor(Point point, Gravity gravity) {
            this.anchorPoint = new Point(point);
            this.anchorView = null;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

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

        public Builder withOverlay(boolean withOverlay) {
            this.withOverlay = withOverlay;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Context context;
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PopupWindow popup;
        private ObjectAnimator floating;
        private final Runnable showRunnable = this::showNow;
        private final Runnable hideRunnable = this::hide;

        TooltipView(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public void show() {
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, builder.showDelay);
        }

        public void hide() {
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(hideRunnable);
            if (floating != null) {
                floating.cancel();
                floating = null;
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }

        private void showNow() {
            View parent = builder.anchorView != null ? builder.anchorView.getRootView()
                    : (context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null);
            if (parent == null || parent.getWindowToken() == null || popup != null) return;

            float density = context.getResources().getDisplayMetrics().density;
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) (8 * density);
            textView.setPadding(pad, pad, pad, pad);
            if (builder.maxWidth > 0) textView.setMaxWidth(builder.maxWidth);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE6333333);
            background.setCornerRadius(6 * density);
            textView.setBackground(background);
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();

            int x;
            int y;
            if (builder.anchorView != null) {
                int[] loc = new int[2];
                builder.anchorView.getLocationInWindow(loc);
                x = loc[0] + builder.anchorView.getWidth() / 2 - w / 2;
                y = builder.gravity == Gravity.TOP ? loc[1] - h : loc[1] + builder.anchorView.getHeight();
            } else {
                x = builder.anchorPoint.x - w / 2;
                y = builder.gravity == Gravity.TOP ? builder.anchorPoint.y - h : builder.anchorPoint.y;
            }

            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setTouchable(false);
            popup.setOutsideTouchable(false);
            popup.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));

            if (builder.floatingAnimation != null) {
                floating = ObjectAnimator.ofFloat(textView, "translationY", 0f, builder.floatingAnimation.radius);
                floating.setDuration(builder.floatingAnimation.duration);
                floating.setRepeatMode(ValueAnimator.REVERSE);
                floating.setRepeatCount(ValueAnimator.INFINITE);
                floating.start();
            }
            if (builder.closeTimeout > 0) {
                handler.postDelayed(hideRunnable, builder.closeTimeout);
            }
        }
    }
}
