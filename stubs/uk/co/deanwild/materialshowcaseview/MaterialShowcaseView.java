// Stand-in for MaterialShowcaseView's MaterialShowcaseView (UI library, not served): a
// full-window overlay that dims the screen except the target's rectangle and shows a
// content text and a dismiss button. Built with Builder, shown by MaterialShowcaseSequence.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint dimPaint = new Paint();
    private final LinearLayout content;
    private final TextView contentText;
    private final Button dismissButton;
    private View target;
    private Shape shape;
    private Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true); // the overlay takes the touches meant for the screen below
        dimPaint.setColor(Color.argb(0xCC, 0x10, 0x10, 0x10));
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(18);
        contentText.setGravity(Gravity.CENTER);
        dismissButton = new Button(context);
        dismissButton.setOnClickListener(v -> dismiss());
        content.addView(contentText);
        content.addView(dismissButton);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Adds this view full-size to the activity's decor view; onDismissed runs when it is dismissed. */
    void show(Activity activity, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // keep the text off the target: at the bottom when the target is in the upper half
        Rect r = targetRect();
        ((LayoutParams) content.getLayoutParams()).gravity = r == null ? Gravity.CENTER
                : (r.centerY() < decor.getHeight() / 2 ? Gravity.BOTTOM : Gravity.TOP);
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    /** The highlighted area in window coordinates, centred on the target; null without a target. */
    private Rect targetRect() {
        if (target == null) return null;
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        // Only the shape's size is used, so the cleared area is always a rectangle. The library
        // draws the shape itself.
        int w = shape != null && shape.getWidth() > 0 ? shape.getWidth() : target.getWidth();
        int h = shape != null && shape.getHeight() > 0 ? shape.getHeight() : target.getHeight();
        int left = loc[0] + (target.getWidth() - w) / 2, top = loc[1] + (target.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        Rect r = targetRect();
        if (r == null) {
            canvas.drawRect(0, 0, w, h, dimPaint);
            return;
        }
        int[] own = new int[2];
        getLocationInWindow(own);
        r.offset(-own[0], -own[1]);
        // four dark rectangles around the target leave its area clear
        canvas.drawRect(0, 0, w, r.top, dimPaint);
        canvas.drawRect(0, r.bottom, w, h, dimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
