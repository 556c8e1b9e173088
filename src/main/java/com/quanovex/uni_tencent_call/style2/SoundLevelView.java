/*
 * Draws ten bars of rising height and lights the first vol of them; setVol stores the level and
 * invalidates so that onDraw repaints.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speaking level of one user: ten bars, the first vol (0–10) lit.
 */
public class SoundLevelView extends View {
    private final Paint paint = new Paint();
    private String userId = "";
    int vol;

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVol(int vol) {
        this.vol = vol;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 10f;
        for (int i = 0; i < 10; i++) {
            paint.setColor(i < vol ? 0xFF2ECC71 : 0x40FFFFFF);
            // Bar i runs from (9 - i)/10 of the height down to the bottom, so at height 100 bar 0
            // is 10 px tall and bar 9 fills the view; trimming 1 px per side leaves a gap between
            // bars.
            canvas.drawRect(i * w + 1, getHeight() * (9 - i) / 10f, (i + 1) * w - 1, getHeight(), paint);
        }
    }
}
