/*
 * Draws a ring sized to the view's shorter side and centred in it. Each setter stores its value
 * and calls postInvalidate, which can be called from any thread and makes the ring redraw on the
 * UI thread. onDraw reads only these fields. One shared Paint is restyled in order: stroke for the
 * two arcs, then fill for the text.
 */
package com.hikvision.automobile.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a full circle, the arc of the progress (0..100) over it, and a text in the
 * middle, the progress text if one is set, else the percentage.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int cricleColor = Color.parseColor("#BABABA");
    private int cricleProgressColor = Color.parseColor("#1E88E5");
    private int textColor = Color.WHITE;
    private String progressText;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
        postInvalidate();
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
        postInvalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        postInvalidate();
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        postInvalidate();
    }

    public void setProgress(int progress) {
        // Clamped, so setProgress(150) stores 100 and setProgress(-5) stores 0, and the arc never
        // passes a full turn.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The ring's width is a tenth of the size, so a 200-pixel view draws a 20-pixel ring.
        float stroke = size / 10;
        // The oval is inset by half the stroke because a stroke is centred on its path. For a
        // 300x200 view, size is 200, stroke 20, and the oval spans 60..240 by 10..190, so the
        // ring's outer edge touches the shorter sides.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(cricleColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(cricleProgressColor);
        // Starts at -90 degrees (the top) and sweeps clockwise. The float division keeps
        // fractions, so progress 25 gives a 90-degree sweep.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);

        // A set progressText replaces the percentage; setProgressText(null) brings the percentage
        // back.
        String text = progressText != null ? progressText : progress + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting ascent plus descent moves the baseline down by half
        // the glyph height. The text is centred vertically instead of sitting on the centre line.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
