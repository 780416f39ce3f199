/*
 * Draws a rounded-rectangle border around its bounds in red or yellow, pulsing as its drawable
 * level runs from 0 to 30. setBounds derives the stroke width and blur radius from the width. draw
 * reads those values, the alert level and the current level on each frame, so setBounds must run
 * before the first draw. A level of 0 gives a steady border; a level above 0 adds a blurred glow
 * pass whose width and opacity follow the same pulse.
 */
package com.veldevik.redalertwallpaper.overlay;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.veldevik.redalertwallpaper.RedAlertUtils;

import app.alert.AlertLevel;

class AlertBorderDrawable extends Drawable {
    /**
     * The stroke style is set once in the constructor; draw changes the width and mask filter for
     * its second pass and then restores both.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AlertLevel alertLevel = AlertLevel.RED;
    private int cornerRadius = 40; //px
    private BlurMaskFilter blurFilter = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);

    public AlertBorderDrawable() {
        this.paint.setStyle(Paint.Style.STROKE);
    }

    public void setAlertLevel(AlertLevel level) {
        if(this.alertLevel != level) {
            this.alertLevel = level;
        }
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setAlpha(int alpha) { }
    @Override
    public void setColorFilter(ColorFilter colorFilter) { }
    @Override
    public int getOpacity() { return PixelFormat.UNKNOWN;}

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        RectF outerRect = new RectF(copyBounds());
        // The stroke is one hundredth of the width, rounded up. For example, a 1080 px wide screen
        // gives ceil(10.8) = 11 px and a 22 px blur radius.
        float strokeWidth = (float) Math.ceil((outerRect.width() / 100));
        paint.setStrokeWidth(strokeWidth);
        blurFilter = new BlurMaskFilter(strokeWidth*2, BlurMaskFilter.Blur.NORMAL);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF outerRect = new RectF(copyBounds());
        float strokeWidth = paint.getStrokeWidth();
        // Half of the stroke lies outside the path, so an 11 px stroke is inset 5.5 px on each
        // side to stay inside the bounds.
        outerRect.inset(strokeWidth/2.0f, strokeWidth/2.0f);  // inset to avoid clipping on rounded corners

        float animationLevel = RedAlertUtils.interpolatePercent(0, 30, getLevel(), true);
        float alphaPercent = 0.0f;
        float alphaAdd =  0.0f;
        // Stays 0, which is fully transparent, for GREEN and for any other level not matched
        // below.
        int color = 0;

        if (getLevel() > 0 ){
            if (animationLevel > 0.33f) alphaPercent = 1f - RedAlertUtils.interpolatePercent(0.33f, 1, animationLevel, true);
            else alphaPercent = RedAlertUtils.interpolatePercent(0, 0.33f, animationLevel, true);
            // alphaAdd stays 0 unless alphaPercent exceeds 0.9. It lifts the red channel (and for
            // yellow also the green) from 225 up to 225 + 30 = 255 when alphaAdd is 1.
            if(alphaPercent > 0.9f) alphaAdd = RedAlertUtils.interpolatePercent(0.8f, 1f, alphaPercent, true);
            switch (alertLevel) {
                case YELLOW:
                    // Alpha runs from 125 at alphaPercent 0 to 125 + 130 = 255 at alphaPercent 1.
                    color = Color.argb(125 + (int) (130f * alphaPercent), 225 + (int) (30f * alphaAdd), 225 + (int) (30f * alphaAdd), 0);
                    break;
                case RED:
                    // Red starts more opaque than yellow: alpha runs from 155 to 155 + 100 = 255.
                    color = Color.argb(155 + (int) (100f * alphaPercent), 225 + (int) (30f * alphaAdd), 0 , 0);
                    break;
                default:
                    break;
            }
        } else {
            switch (alertLevel) {
                case YELLOW:
                    color = Color.argb(125 , 225 , 225 , 0);
                    break;
                case RED:
                    color = Color.argb(155 ,225 , 0, 0);
                    break;
            }
        }
        paint.setColor(color);
        canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);

        if (getLevel() > 0) {
            paint.setMaskFilter(blurFilter);
            // The glow width scales with the pulse. For example, an 11 px stroke at alphaPercent 1
            // and alphaAdd 1 gives 11 × 1.5 + 11 × 0.6 = 23.1 px, and at alphaPercent 0 the width
            // is 0.
            paint.setStrokeWidth(strokeWidth * alphaPercent * 1.5f + strokeWidth * alphaAdd * 0.6f);
            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
            // The filter is cleared so the next frame's first pass is drawn sharp.
            paint.setMaskFilter(null);
            // restore original stroke width
            paint.setStrokeWidth(strokeWidth);
        }
    }
}
