package app.alert;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A bar that displays the remaining time by coloring green, yellow, and red.
 * 
 * <p>The bar has a black background and a colored foreground. The foreground
 * shows current 'segmentCount' shifted versions of the alert level (yellow
 * or red). Current time is given on the y-axe of the bar, such that the lower 
 * end is for 0 and the upper end is for durationMillis.
 */ 
public class  CountdownDrawable extends Drawable {
	
	// paint object to paint the background
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// draw the chart from the top to the bottom
	private boolean reverse = false;
	
	// number of segments in the bar
	private byte segmentCount = 5;
	
	// gap between lines, also used as corner radius of a line
	private final byte lineGap = 2;
	
	private boolean flashing = false;
    
	private AlertLevel color = AlertLevel.RED;
	
	private boolean forced = false;
	
	// duration of the countdown in milliseconds
	private int durationMillis = 0;
	
	// remember the starting time to count 
	// since this start
	private long startTime = 0;

	private long currentTime = 0;
	
	private boolean enabled = true;
	
	// default value for the state
	private BackgroundColor scheme = BackgroundColor.GREEN;

	public CountdownDrawable() {
		super();
	}
	
	/**
	 * @return true iff the drawable is enabled to show colors on top of background
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @return true iff the state has grown too old
	 */
	public boolean isExpired() {
		// Times are in nanoseconds; the state counts as expired 10% past the duration. For
		// example, 1600 ms expires after 1,760,000,000 ns.
		return (currentTime-startTime) > 1.1 * (durationMillis*1000L*1000);
	}	
	
	public void setEnabled(boolean enabled) {	
		this.enabled = enabled;
	}
	
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	
	@Override
	public void draw(Canvas canvas) {		
		paint.setColor(Color.BLACK);
		paint.clearShadowLayer();
		
		// work on a copy of the bounds
		RectF box = new RectF(copyBounds());
		
		// draw background
		canvas.drawRoundRect(box, 4, 4, paint);
		
		// When disabled only the black background is drawn.
		if (!enabled) {
			return;
		}
		
		// shrink box a bit
		if (reverse) {
			float shrink = box.height()*0.13f;
			// draw down
			box.bottom -= shrink;
		} else {
			// draw up
			float shrink = box.height()*0.13f;
			box.top += shrink;
		}
		
		// shrink on left and right
		float shrink = box.height()*0.03f;
		box.left += shrink;
		box.right -= shrink;
		
		// thickness of each line
		float lineH = box.height()*0.06f; 
		
		// how many pixels corresponds to one millisecond (inc. the gaps between lines)
		float pxPerMilli = (float) ((box.height() + segmentCount*(lineH + 2)) / durationMillis);
		
		// elapsed time
		long currentMinusStart = Math.min(Math.max(0, currentTime-startTime), durationMillis*1000L*1000);
		
		// position where to start drawing
		float level = 0;
		if (reverse) {
			// lowest y position where to start drawing
			level = (float) (box.bottom - currentMinusStart/1e6*pxPerMilli);			
		} else {
			// lowest y position where to start drawing
			level = (float) (box.top + currentMinusStart/1e6*pxPerMilli);			
		}
		
		// determine color depth of each shade
		int color_depth = 255;
		// Each segment is darker by color_depth; RED and forced GREEN fade across 220 levels,
		// other levels fade across 155. For example, 5 segments fade 255, 211, 167, 123, 79.
		if (color == AlertLevel.RED) {
			color_depth = 220 / segmentCount;
		} else if (color == AlertLevel.GREEN) {
			// An unforced GREEN draws no segments and never flashes.
			if (!forced) {
				flashing = false;
				return;
			}
			color_depth = 220 / segmentCount;
		} else {
			color_depth = 155 / segmentCount;
		}
		
		// flashing once the leading line runs past the end of the bar
		flashing = (!reverse && level + lineH > box.bottom) || (reverse && level - lineH < box.top);
		
		// assemble and draw polygons from the currentTime upwards 
		// until the end of the max time	
		RectF r = new RectF(box);
		int depth = 255;
		for (int i=0; i < segmentCount; i++) {
			// Only segments that overlap the box are drawn; the others still advance level and
			// depth.
			if ((reverse && level > box.top && level-lineH < box.bottom) || (!reverse && level < box.bottom && level+lineH > box.top)) {
				int lineColor = Color.TRANSPARENT;
				if (color == AlertLevel.RED) {
					lineColor = Color.argb(255, depth, 0, 0);
				} else if (color == AlertLevel.GREEN) {
					switch (scheme) {
					case GREEN:
						lineColor = Color.argb(255, 0, depth, 0);
						break;
					case BLUE:
						lineColor = Color.argb(255, 0, (int) (depth/2f), depth);
						break;
					case GRAY:
						int d = (int) (depth*0.6);
						lineColor = Color.argb(255, d, d, d);
						break;
					}
					
				} else {
					lineColor = Color.argb(255, depth, depth, 0);
				}
				paint.setColor(lineColor);
				// The shadow in the line's own color gives a glow; draw clears it again before
				// painting the background.
				paint.setShadowLayer(3, 0, 0, lineColor);
				if (reverse) {
					r.bottom = Math.min(box.bottom, level);
					r.top = Math.max(box.top, level-lineH);
					canvas.drawRoundRect(r, lineGap, lineGap, paint);			
				} else {
					r.top = Math.max(box.top, level);
					r.bottom = Math.min(box.bottom, level+lineH);
					canvas.drawRoundRect(r, lineGap, lineGap, paint);
				}				
			}
			if (!reverse) {
				// Forward steps use lineGap but reverse steps use a fixed 2, which matches the 2
				// in pxPerMilli.
				level -= (lineH+lineGap);				
			} else {
				level += lineH+2;
			}
			depth = (int) (depth-color_depth);
		}	
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	public void setSegmentCount(byte count) {
		// At least one segment is kept, so the color_depth divisions never divide by zero.
		this.segmentCount = (byte) Math.max(1, count);
	}
	
	public void setColor(AlertLevel color) {
		// Flashing is reset only on a real color change, so setting the same level again keeps
		// flashing going.
		if (this.color != color) {
			this.flashing  = false;
			this.color = color;
		}
	}
	
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	public void setDurationMillis(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	public void setCurrentTime(long currentTime) {		
		this.currentTime = currentTime;
		
		// A startTime of 0 means unset; the first time given becomes the start.
		if (this.startTime == 0) {
			this.startTime = currentTime;
		}
	}
	
	public void setScheme(BackgroundColor state) {
		this.scheme = state;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public boolean isFlashing() {
		// flashing only counts once some time has elapsed
		return flashing && currentTime-startTime > 0;
	}
}
