/*
 * Draws a full-size background bar, then over it, from the left, a bar whose width is the value
 * times the view width.
 */
package com.torbetia.alexandrov.library.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbetia.alexandrov.library.R;

/**
 * A bar filled to a value from 0 to 1.
 */
public class ProgressView extends View {
    private float m_value = 0;
    private Paint m_backPaint = new Paint();
    private Paint m_forePaint = new Paint();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_backPaint.setColor(getResources().getColor(R.color.itemBackPushedV1));
        m_forePaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public void setValue(float value) {
        // Clamps the value, so 1.3 draws a full bar and -0.2 an empty one.
        m_value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), m_backPaint);
        // For example, a view 200 pixels wide at 0.25 fills the left 50 pixels.
        canvas.drawRect(0, 0, getWidth() * m_value, getHeight(), m_forePaint);
    }
}
