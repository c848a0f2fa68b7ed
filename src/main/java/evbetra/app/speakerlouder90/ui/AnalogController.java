package evbetra.app.speakerlouder90.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary dial for values 1..51. Value v sits at -150 + 5.8 * v degrees, clockwise from 12 o'clock,
 * the same angle the callers turn the knob image to; one tick is drawn per value.
 */
public class AnalogController extends View {

    public interface BoostListener {
        void onBoostChanged(int value, int controller);
    }

    private static final int MIN = 1;
    /**
     * With 5.8 degrees per value, 1 sits at -144.2 and 51 at 145.8, leaving a 70-degree gap at the
     * bottom.
     */
    private static final int MAX = 51;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.WHITE;
    private final int idleColor = Color.GRAY;
    private int progress = MIN;
    private BoostListener listener;
    private int listenerId;

    public AnalogController(Context context) {
        this(context, null);
    }

    public AnalogController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stroke width is 3 density-independent pixels, e.g. 9 px at density 3.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    /**
     * The id is passed back as the second argument of onBoostChanged.
     */
    public void setBoostListener(BoostListener listener, int id) {
        this.listener = listener;
        this.listenerId = id;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the value from code (clamped to 1..51) without calling the listener.
     */
    public void setProgress(int value) {
        progress = Math.max(MIN, Math.min(MAX, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke width so the round caps stay inside the view.
        float radius = Math.min(cx, cy) - paint.getStrokeWidth();
        float inner = radius * 0.85f;
        for (int v = MIN; v <= MAX; v++) {
            paint.setColor(v <= progress ? selectedColor : idleColor);
            canvas.save();
            // Canvas rotation is clockwise, so a tick drawn at 12 o'clock lands at the value's angle.
            canvas.rotate(-150 + 5.8f * v, cx, cy);
            canvas.drawLine(cx, cy - radius, cx, cy - inner, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // UP and CANCEL go to View's default handling; only DOWN and MOVE change the value.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // Angle clockwise from 12 o'clock, -180..180; the gap at the bottom clamps to 1 or 51.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        // This inverts the draw angle: 12 o'clock (0 degrees) gives 150 / 5.8 = 25.86, which
        // rounds to value 26.
        int value = (int) Math.round((angle + 150) / 5.8);
        value = Math.max(MIN, Math.min(MAX, value));
        // The listener fires only when the value changes, so repeated MOVE events at the same
        // value call nothing.
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onBoostChanged(value, listenerId);
            }
        }
        return true;
    }
}
