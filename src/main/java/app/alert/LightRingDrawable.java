package app.alert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.veldevik.redalertwallpaper.RedAlert;

/**
 * The central bar of the alert display with the level's name on it; the wedges of the disc and
 * the countdown bars are laid out around it.
 * 
 * <p>Each start lights the bar up, and it fades back to the level's colour over getLevel()
 * milliseconds. Times are frame times, scaled like CountdownDrawable's (milliseconds times
 * 1000*1000).
 */
public class LightRingDrawable extends Drawable {

	// paint of the bar and its black border
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// paint of the level's name
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Context context;

	private AlertLevel alertLevel;

	private BackgroundColor backgroundColor = BackgroundColor.GREEN;

	private boolean active = true;

	// A startTime of 0 means unset; the first time given becomes the start.
	private long startTime = 0;

	private long currentTime = 0;

	private float barHeight = 0;

	private String text = "";

	public LightRingDrawable(Typeface typeface, AlertLevel alertLevel, Context context) {
		super();
		this.context = context;
		if (typeface != null)
			textPaint.setTypeface(typeface);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.BLACK);
		setAlertLevel(alertLevel);
	}

	public void setAlertLevel(AlertLevel alertLevel) {
		this.alertLevel = alertLevel;
		updateText();
	}

	public void setBackgroundColor(BackgroundColor backgroundColor) {
		this.backgroundColor = backgroundColor;
		updateText();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void update(long frameTime) {
		currentTime = frameTime;
		if (startTime == 0)
			startTime = frameTime;
	}

	/**
	 * @return true once the light has faded out
	 */
	public boolean isFinished() {
		return currentTime - startTime > getLevel() * 1000L * 1000;
	}

	/**
	 * Centres a bar barWidth wide in the given rect; its height is a fifth of its width.
	 */
	public void setLayout(float barWidth, Rect rect) {
		barHeight = barWidth / 5;
		setBounds((int) (rect.centerX() - barWidth / 2), (int) (rect.centerY() - barHeight / 2),
				(int) (rect.centerX() + barWidth / 2), (int) (rect.centerY() + barHeight / 2));
		fitText();
	}

	public float getBarHeight() {
		return barHeight;
	}

	private void updateText() {
		int word;
		switch (alertLevel) {
		case RED:
			word = StringResources.cred;
			break;
		case YELLOW:
			word = StringResources.cyellow;
			break;
		default:
			switch (backgroundColor) {
			case BLUE:
				word = StringResources.cblue;
				break;
			case GRAY:
				word = StringResources.cgray;
				break;
			default:
				word = StringResources.cgreen;
				break;
			}
			break;
		}
		text = context.getString(word) + " " + context.getString(StringResources.alert);
		fitText();
	}

	/**
	 * Grows the text until it fills 80% of the bar's width or 60% of its height.
	 */
	private void fitText() {
		Rect r = getBounds();
		if (r.width() <= 0)
			return;
		int size = 0;
		do {
			textPaint.setTextSize(++size);
		} while (textPaint.measureText(text) < r.width() * 0.8f && size < r.height() * 0.6f);
	}

	@Override
	public void draw(Canvas canvas) {
		int dim, bright;
		switch (alertLevel) {
		case RED:
			dim = Color.argb(0xff, 0x80, 0x00, 0x00);
			bright = 0xffff0000;
			break;
		case YELLOW:
			dim = Color.argb(0xff, 0xc8, 0xc8, 0x00);
			bright = 0xffffff00;
			break;
		default:
			switch (backgroundColor) {
			case BLUE:
				dim = RedAlert.COLOR_BLUE;
				bright = 0xff008cd2;
				break;
			case GRAY:
				dim = RedAlert.COLOR_GREY;
				bright = 0xffe0e0e0;
				break;
			default:
				dim = RedAlert.COLOR_GREEN;
				bright = 0xff00ff00;
				break;
			}
			break;
		}

		// light goes from 1 at the start down to 0 when finished
		float light = 0;
		if (active) {
			light = 1;
			if (startTime != 0 && getLevel() > 0)
				light = Math.max(0, 1 - (currentTime - startTime) / (getLevel() * 1000f * 1000f));
		}

		// a black border sets the bar off the disc behind it
		RectF box = new RectF(copyBounds());
		float border = barHeight * 0.08f;
		box.inset(-border, -border);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(box, barHeight / 4, barHeight / 4, paint);
		box.inset(border, border);
		paint.setColor(Color.rgb(
				(int) (Color.red(dim) + (Color.red(bright) - Color.red(dim)) * light),
				(int) (Color.green(dim) + (Color.green(bright) - Color.green(dim)) * light),
				(int) (Color.blue(dim) + (Color.blue(bright) - Color.blue(dim)) * light)));
		canvas.drawRoundRect(box, barHeight / 4, barHeight / 4, paint);

		// text centred on the bar
		canvas.drawText(text, box.centerX(),
				box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
