/*
 * Draws one line of text over a black fill, either in a flat color or with one of 200 precomputed
 * horizontal gradients that place a bright band at steps across the text. Text, alert level, color
 * set and bounds all feed rebuildGradients, which sizes the text to the bounds, picks base and
 * highlight colors and builds the gradient frames; the setters call it only when a value actually
 * changes. Timing comes from updateProgress, which sets the start, and setEndTime, which sets the
 * end; draw turns their difference, relative to scale, into a frame index. One Paint object is
 * shared by the background, the text and the shader.
 */
package app.alert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.veldevik.redalertwallpaper.RedAlert;

public class GradientTextDrawable extends Drawable
{
    public boolean isActive()
    {
        return active;
    }

    public void setAlertLevel(AlertLevel alertlevel)
    {
        if(this.alertLevel != alertlevel)
        {
            alertLevel = alertlevel;
            rebuildGradients();
        }
    }

    public void setScale(int i)
    {
        // The stored value is 10% above the input, so an input of 10 becomes 11; draw multiplies
        // it by 0xf4240 to get the span of one full sweep.
        scale = (int)((double)i * 1.1D);
    }

    @Override
    public void draw(Canvas canvas)
    {
        int i = 0;
        Rect rect = getBounds();
        paint.setColor(Color.BLACK);
        canvas.drawRect(rect, paint);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTextSize(textSize);
        // Gradient frames are used only once both times are set; otherwise the text is filled with
        // the plain color chosen by the last rebuild.
        if(isActive() && startTime != 0L && endTime != 0L)
        {
            int j = gradients.length;
            long l = endTime - startTime;
            // pick the gradient frame matching the elapsed time
            if(reverse)
                i = Math.round((((float)l / (float)((long)scale * 0xf4240L)) * (float)j) - 1);
            else
                i = (j - 1) - Math.round(((float)l / ((float)((long)scale * 0xf4240L))) * (float)(j - 1));
            // Example with 200 frames and an elapsed time of half the sweep span: reversed gives
            // round(0.5*200-1)=99, forward gives 199-round(0.5*199)=99; the clamp keeps elapsed
            // times beyond the span, or negative ones, within 0..199.
            i = Math.max(0, Math.min(i, j - 1));
            paint.setShader(gradients[i]);
        } else
        {
            paint.setColor(color);
        }
        if(!topAligned)
        {
            // The baseline sits half a text size below the vertical center, using integer
            // division.
            canvas.drawText(text, rect.centerX(), (float)(rect.centerY() + textSize / 2), paint);
        } else
        {
            // This offset from the top puts the middle of the ascent-to-descent box on the middle
            // of the bounds; ascent is negative, so the two terms partly cancel.
            i = (int)((float)rect.height() / 2.0F - (paint.descent() + paint.ascent()) / 2.0F);
            canvas.drawText(text, rect.centerX(),(float)(rect.top + i), paint);
        }
        // Clearing the shader matters because the next draw fills the black background with this
        // same paint.
        paint.setShader(null);
    }
    public void updateProgress(long time, boolean alternate)
    {
        // Each later start time flips the sweep direction when alternate is set.
        if(time > startTime && alternate)
            reverse = !reverse;
        // draw measures the elapsed time as endTime minus this value.
        startTime = time;
    }

    public void setEndTime(long time)
    {
        endTime = time;
        // With no start yet, the start is set equal to the end, so draw sees zero elapsed time:
        // frame 199 going forward, and -1 clamped to 0 when reversed.
        if(startTime == 0L){
            startTime = endTime;
        }
    }

    public void setColorSet(BackgroundColor backgroundcolor)
    {
        if(colorSet != backgroundcolor)
        {
            colorSet = backgroundcolor;
            // Only the GREEN branch of rebuildGradients reads colorSet, so the other levels need
            // no rebuild.
            if(alertLevel == AlertLevel.GREEN)
                rebuildGradients();
        }
    }

    public void setText(String s)
    {
        // The reference check skips identical instances; a null argument replacing non-null text
        // still counts as a change, and the rebuild then returns early.
        if(text != s && (text == null || !text.equals(s)))
        {
            text = s;
            rebuildGradients();
        }
    }

    @Override
    public void setAlpha(int i)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    public void setContent(String s, AlertLevel alertlevel, BackgroundColor backgroundcolor)
    {
        // A single rebuild covers all three values, and unlike setColorSet a colorSet change
        // rebuilds here at any alert level.
        if(alertLevel != alertlevel || text != s && (s == null || text == null || !text.equals(s)) || colorSet != backgroundcolor)
        {
            alertLevel = alertlevel;
            colorSet = backgroundcolor;
            text = s;
            rebuildGradients();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorfilter)
    {
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom)
    {
        Rect bounds = getBounds();
        // Rebuilds only when the bounds actually change, because a rebuild creates 200 shaders.
        // setBounds(Rect) comes here too.
        if(bounds.top != top || bounds.left != left || bounds.right != right || bounds.bottom != bottom)
        {
            super.setBounds(left, top, right, bottom);
            rebuildGradients();
        }
    }

    public GradientTextDrawable(Typeface typeface, AlertLevel alertlevel, Context context, boolean reversed, boolean alignTop)
    {
        borderWidth = 2;
        color = 0;
        colorSet = BackgroundColor.GREEN;
        topAligned = false;
        scale = 0;
        startTime = 0L;
        endTime = 0L;
        active = true;
        reverse = reversed;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(borderWidth);
        if(typeface != null)
            paint.setTypeface(typeface);
        // alertLevel starts as null, so a non-null level triggers rebuildGradients, which returns
        // at once because text is still null.
        setAlertLevel(alertlevel);
        topAligned = alignTop;
    }

    private void rebuildGradients()
    {
        int i = 0;
        if(text == null) return;
        Rect rect = getBounds();
        // With no text, or with zero width, there is nothing to measure, and gradients keep their
        // earlier value.
        if(rect.width() <= 0) return;
        // grow the text size until the text fills the width or the height
        textSize = 0;
        // f ends as the text width at the final size and sets the gradient span; for example,
        // bounds 300 wide and 40 tall stop at size 40 unless the text reaches 300 pixels first.
        float f;
        do
        {
            paint.setTextSize((float)++textSize);
            f = paint.measureText(text);
        } while((double)f < rect.width() && textSize < rect.height());
        int j = 0;
        // color is the base used for the flat fill and the band edges, and j is the highlight at
        // the band center; a colorSet with no case here leaves color unchanged and j at zero.
        switch(alertLevel)
        {
	    case GREEN:
                switch(colorSet)
	     {
                case BLUE:
		    color = RedAlert.COLOR_BLUE;
                    j=0xff008cd2;
		    break;
                case GREEN:
		    color = RedAlert.COLOR_GREEN;
                    j=0xff00ff00;
		    break;
                case GRAY:
		    color = RedAlert.COLOR_GREY;
                    j=0xffe0e0e0;
		    break;
                default: break;
		}
	    break;
	    case RED:
                     color=0xffAD0000;
                     j=0xffff0000;
		break;
	    case YELLOW:
		color=0xffC8C800;
                j=0xffffff00;
		break;
        }
        int argbcolors[] = {
            color, j, color
        };
        gradients = new LinearGradient[200];
        float step = 1.0F / (float)200;
        int k;
        for(k = i; k < gradients.length; k++)
        {
            // Frame k centers the band at k/200 of the text width, with edges 0.1 either side
            // clamped to [0,1]: k=100 gives stops 0.4, 0.5, 0.6, and k=0 gives 0, 0, 0.1.
            float center = step * (float) k;
            float af[] = {
                Math.max(0.0F, center - 0.1F),
                center,
                Math.min(1.0F, center + 0.1F)
            };
            // The gradient runs horizontally across exactly the measured text width around the
            // center of the bounds, so the stop positions map onto the text.
            gradients[k] = new LinearGradient((float)rect.centerX() - f / 2.0F, 0.0F, (float)rect.centerX() + f / 2.0F, 0.0F, argbcolors, af, android.graphics.Shader.TileMode.REPEAT);
        }
    }

    private AlertLevel alertLevel;
    private long endTime;
    private String text;
    private int color;
    private BackgroundColor colorSet;
    private final Paint paint;
    public final int borderWidth;
    private boolean reverse;
    private int textSize;
    private boolean active;
    private LinearGradient gradients[];
    private boolean topAligned;
    private int scale;
    private long startTime;
}
