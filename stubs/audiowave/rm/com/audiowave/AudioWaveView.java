// Stand-in for the AudioWave progress bar (rm.com.audiowave), which no registry serves here:
// draws the raw audio bytes as bars, the played part (progress, 0..100) in a darker shade, and
// turns touches into progress for its listener.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps 64 bar levels from setRawData and a progress clamped to 0..100; setProgress reports to the
 * listener with byUser false, while a touch maps its x across the width to progress, reporting
 * start on down, a change on move, and a change then stop on up.
 */
public class AudioWaveView extends View {
    private static final int BARS = 64;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BARS];
    private float progress;
    private OnProgressListener listener;

    public AudioWaveView(Context context) {
        super(context);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Each bar is the mean absolute sample value of its share of the bytes. */
    public void setRawData(byte[] data) {
        int chunk = Math.max(1, data.length / BARS);
        for (int bar = 0; bar < BARS; bar++) {
            long sum = 0;
            int from = bar * chunk, to = Math.min(data.length, from + chunk);
            for (int i = from; i < to; i++) sum += Math.abs(data[i]);
            levels[bar] = to > from ? sum / (float) (to - from) / 128f : 0f;
        }
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        if (listener != null) listener.onProgressChanged(this.progress, false);
        invalidate();
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touched = getWidth() == 0 ? 0f : Math.max(0f, Math.min(100f, event.getX() / getWidth() * 100f));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTracking(touched);
                break;
            case MotionEvent.ACTION_MOVE:
                progress = touched;
                if (listener != null) listener.onProgressChanged(touched, true);
                break;
            case MotionEvent.ACTION_UP:
                progress = touched;
                if (listener != null) {
                    listener.onProgressChanged(touched, true);
                    listener.onStopTracking(touched);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BARS;
        for (int bar = 0; bar < BARS; bar++) {
            paint.setColor(bar * 100f / BARS < progress ? Color.DKGRAY : Color.LTGRAY);
            float h = Math.max(2f, levels[bar] * getHeight());
            float top = (getHeight() - h) / 2f;
            canvas.drawRect(bar * barWidth + 1f, top, (bar + 1) * barWidth - 1f, top + h, paint);
        }
    }
}
