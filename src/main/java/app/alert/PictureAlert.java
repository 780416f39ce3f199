/*
 * Draws a notification panel as a Drawable: a colored rounded frame, a title label, three stacked
 * caption cells in a left column showing count, age and source, and a thumbnail that fades in.
 * Updates happen in two phases. prepare() stores the next source, URI, time and count in pending
 * fields and may start an async thumbnail load. apply() then promotes those fields to the shown
 * state and swaps the bitmaps. layout() derives the title, caption and image rects from the bounds
 * and is rerun on bound changes and in apply(); draw() recomputes the frame geometry from the same
 * proportions. Static accessors let package helpers such as the thumbnail loader read and set
 * private fields.
 */
package app.alert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.veldevik.redalertwallpaper.RedAlert;
import com.veldevik.redalertwallpaper.RedAlertUtils;

public class PictureAlert extends Drawable {

    private static String LOG_TAG = "RedAlert:PictureAlert";

    /**
     * draw() uses entries 0 and 1 to caption the count and age cells, and puts entries 2 and 3 in
     * the third cell, with 3 drawn below 2.
     */
    private final static String[] SMS_LABELS = { "RECV", "AGO", "SMS", "MMS" };
    private final static String[] CALL_LABELS = { "RECV", "AGO", "MISS", "CALL" };
    private final static String[] WHATSAPP_LABELS = { "RECV", "AGO", "WHAT", "SAPP" };
    private final static String[] VIBER_LABELS = { "RECV", "AGO", "VIB", "ER" };
    private final static String[] VIBER_CALL_LABELS = { "RECV", "AGO", "VIB", "ER" };

    private final Rect bounds = new Rect();
    private final RectF textRect = new RectF();
    private final Rect imageRect = new Rect();
    /**
     * Scratch rect reused by both layout() and draw(); its contents are not kept between calls.
     */
    private final RectF rowRect = new RectF();
    private final RectF textArea = new RectF();

    private String text = "Message";
    /**
     * 1 or more shows the thumbnail fully. From 0.7 to 1 it fades in, and below 0.7 a black cover
     * rises from the bottom.
     */
    private float fade = 1f;
    private int fillColor = Color.argb(0xff, 0x80, 0x00, 0x00);
    private BackgroundColor theme = BackgroundColor.GREEN;
    private String[] labels = SMS_LABELS;
    private int count = 1;
    private long sentTime = 0;
    /**
     * Pending copies are written by prepare() or setPendingTime() and move to the shown fields
     * only in apply().
     */
    private int pendingCount = 1;
    private long pendingSentTime = 0;
    private AlertSource state = AlertSource.NONE;
    private AlertSource pendingState = AlertSource.NONE;
    /**
     * Starts null, so the first setColor call always applies a color.
     */
    private AlertLevel currentLevel;

    private Bitmap scaledBitmap;
    /**
     * Can be the same object as scaledBitmap when prepare() reuses an unchanged URI, which is why
     * every recycle checks identity first.
     */
    private Bitmap pendingBitmap;
    private Uri currentUri;
    private Uri pendingUri;

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context context;
    private final StateListener listener;
    private final GradientTextDrawable label;

    public PictureAlert(Context context, Typeface cellFont, Typeface timesFont,
            StateListener listener) {
        textPaint.setColor(Color.BLACK);
        this.context = context;
        this.listener = listener;
        if (cellFont != null) {
            shapePaint.setTypeface(cellFont);
            shapePaint.setTextAlign(Align.CENTER);
        }
        if (timesFont != null) {
            textPaint.setTypeface(timesFont);
            textPaint.setTextAlign(Align.CENTER);
        }
        label = new GradientTextDrawable(cellFont, AlertLevel.YELLOW, context, true, true);
        label.setText(text);
    }

    /**
     * Fits a 1.11:1 box inside the bounds, centered along the spare axis, then insets it. Example:
     * bounds 0,0,1110,800: 800*1.11=888 < 1110, so right=888, the offset of 111 gives 111..999,
     * and the inset by 17 horizontally and 44 vertically leaves 128,44,982,756, which is 854 wide.
     */
    private void layout(Rect bounds) {
        this.bounds.set(bounds);
        if (this.bounds.height() * 1.11F < this.bounds.width()) {
            this.bounds.right = this.bounds.left + (int) (this.bounds.height() * 1.11F);
            this.bounds.offset((bounds.width() - this.bounds.width()) / 2, 0);
            this.bounds.inset((int) (this.bounds.width() * 0.02F),
                    (int) (this.bounds.width() * 0.05F));
        } else {
            this.bounds.bottom = this.bounds.top + (int) (this.bounds.width() / 1.11F);
            this.bounds.offset(0, (bounds.height() - this.bounds.height()) / 2);
            this.bounds.inset((int) (this.bounds.width() * 0.05F),
                    (int) (this.bounds.width() * 0.02F));
        }
        // The title strip is 7.5% of the width tall. The text space is the width minus two 20%
        // columns and two 1% gaps, so a width of 854 gives a 64 px strip and 495 px of space.
        float height = this.bounds.width() * 0.075F;
        float space = this.bounds.width() - this.bounds.width() * 0.2F * 2 - this.bounds.width()
                * 0.01F * 2;
        textRect.top = this.bounds.top;
        textRect.bottom = textRect.top + height;
        // The title's right edge is pulled in by half a column, 10% of the width.
        textRect.right = this.bounds.right - this.bounds.width() * 0.2F * 0.5F;
        // Grow the title font until it fills the available width or height
        int i = 5;
        float w;
        do {
            i++;
            shapePaint.setTextSize(i);
            w = shapePaint.measureText(text);
        } while (w < space && i < height);
        // The loop stops at the first size whose text reaches the space or whose size reaches the
        // strip height, so w may slightly exceed space. The title rect grows leftward from the
        // fixed right edge by the measured width plus two 1% gaps.
        textRect.left = textRect.right - w - this.bounds.width() * 0.01F * 2;
        label.setBounds(new Rect((int) textRect.left, (int) textRect.top, (int) textRect.right,
                (int) textRect.bottom));
        // Repeats the first cell that draw() paints: below a header of 26% of the width, a third
        // of the remaining height minus a gap, one column wide. It is then inset and halved so
        // that one text line fits in half a cell.
        rowRect.set(this.bounds);
        rowRect.top += this.bounds.width() * 0.2F * 1.3F;
        height = rowRect.height() / 3 - this.bounds.width() * 0.01F;
        rowRect.top += this.bounds.width() * 0.01F;
        rowRect.bottom = rowRect.top + height;
        rowRect.right = rowRect.left + this.bounds.width() * 0.2F;
        rowRect.inset(this.bounds.width() * 0.01F * 2, this.bounds.width() * 0.01F * 3);
        rowRect.bottom = rowRect.top + rowRect.height() / 2;
        // Make the font as big as we can at this point, smaller than the row
        i = 4;
        do {
            i++;
            textPaint.setTextSize(i);
            w = 0;
            for (String s : labels) {
                w = Math.max(textPaint.measureText(s), w);
            }
        } while (w < rowRect.width() && i * 1.125F < rowRect.height());
        Log.d(LOG_TAG, "Small font size: " + i);
        // The image sits right of the caption column and below the title strip, then is squared to
        // its shorter side. Continuing the example: left 315, top 125, height 631, width 667, so
        // right becomes 946.
        imageRect.set(this.bounds);
        imageRect.left += this.bounds.width() * 0.2F + this.bounds.width() * 0.01F * 2;
        imageRect.top += this.bounds.width() * 0.075F + this.bounds.width() * 0.01F * 2;
        if (imageRect.height() > imageRect.width())
            imageRect.bottom = imageRect.top + imageRect.width();
        else
            imageRect.right = imageRect.left + imageRect.height();
    }

    /**
     * Thumbnails are scaled to imageRect, so each bounds change needs a reload. The old bitmap is
     * recycled before the load task replaces it, unless prepare() staged it for apply().
     */
    private void reloadBitmap() {
        if (currentUri != null) {
            Log.d(LOG_TAG, "Resize bitmap!");
            if (scaledBitmap != null && scaledBitmap != pendingBitmap)
                scaledBitmap.recycle();
            scaledBitmap = null;
            new ThumbnailLoadTask(this, imageRect, true).execute(new Uri[] {
                currentUri
            });
        }
    }

    /**
     * Does nothing when the level is unchanged, unless forced. setTheme forces it because the
     * GREEN fill depends on the theme.
     */
    private void applyColor(AlertLevel c, boolean force) {
        if (currentLevel != c || force) {
            currentLevel = c;

            switch (c) {
                case GREEN:
                    switch (theme) {
                        case GRAY:
                            fillColor = RedAlert.COLOR_GREY;
                            break;
                        case BLUE:
                            fillColor = RedAlert.COLOR_BLUE;
                            break;
                        case GREEN:
                            fillColor = RedAlert.COLOR_GREEN;
                            break;
                    }
                    break;
                case RED:
                    fillColor = Color.argb(0xff, 0x80, 0x00, 0x00);
                    break;
                case YELLOW:
                    fillColor = Color.argb(0xff, 200, 200, 0x00);
                    break;
            }
            // The label only follows the level while a source is shown.
            if (state != AlertSource.NONE)
                label.setAlertLevel(c);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // CLEAR is turned into NONE by apply(), so a cleared alert draws nothing.
        if (state == AlertSource.NONE)
            return;
        shapePaint.setColor(fillColor);
        rowRect.set(bounds);
        // The frame ends where the title label ends, a tenth of the width short of the right.
        rowRect.right -= bounds.width() * 0.1F;
        // Outer frame in the fill color, with corner radius 20% of the width.
        canvas.drawRoundRect(rowRect, bounds.width() * 0.2F, bounds.width() * 0.2F, shapePaint);
        shapePaint.setColor(Color.BLACK);
        rowRect.top += bounds.width() * 0.075F;
        rowRect.left += bounds.width() * 0.2F;
        // A black panel covers all but the top strip and the left column, which stay in the frame
        // color.
        canvas.drawRoundRect(rowRect, rowRect.width() * 0.05F, rowRect.width() * 0.05F, shapePaint);
        shapePaint.setColor(fillColor);
        rowRect.set(bounds);
        rowRect.bottom = rowRect.top + bounds.width() * 0.075F;
        rowRect.left += rowRect.width() * 0.5F;
        // Title tab across the right half of the width, as tall as the title strip.
        canvas.drawRoundRect(rowRect, rowRect.width() * 0.1F, rowRect.width() * 0.1F, shapePaint);
        shapePaint.setColor(Color.BLACK);
        rowRect.set(textRect);
        rowRect.bottom += 10;
        rowRect.top = bounds.top;
        // Black backdrop behind the title label, 10 px taller than textRect.
        canvas.drawRect(rowRect, shapePaint);
        label.draw(canvas);
        shapePaint.setColor(Color.BLACK);
        rowRect.set(bounds);
        rowRect.top += bounds.width() * 0.2F * 1.3F;
        // Everything below the 26% header is blacked out before the three cells are painted on it.
        canvas.drawRect(rowRect, shapePaint);

        // Same cell height that layout() used to size textPaint, so the captions fit.
        float height = rowRect.height() / 3 - bounds.width() * 0.01F;
        rowRect.top += bounds.width() * 0.01F;
        rowRect.bottom = rowRect.top + height;
        rowRect.right = rowRect.left + bounds.width() * 0.2F;
        shapePaint.setColor(fillColor);
        canvas.drawRect(rowRect, shapePaint);
        textArea.set(rowRect);
        textArea.inset(bounds.width() * 0.01F * 2, 0);
        textArea.bottom -= bounds.width() * 0.01F * 2;
        textArea.top = textArea.bottom - textPaint.getTextSize();
        // yPos centers a line in a box one text size tall. Every textArea below has that height,
        // so it is computed once and reused.
        int yPos = (int) (textArea.height() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(labels[0], textArea.centerX(), textArea.top + yPos, textPaint);
        // Moves up by one line plus a quarter of the text size, so the second line sits above the
        // caption.
        textArea.offset(0, -(textArea.height() + (textPaint.getTextSize() / 4f)));
        canvas.drawText(String.valueOf(count), textArea.centerX(), textArea.top + yPos, textPaint);

        rowRect.top = rowRect.bottom + bounds.width() * 0.01F;
        rowRect.bottom = rowRect.top + height;
        canvas.drawRect(rowRect, shapePaint);
        textArea.set(rowRect);
        textArea.inset(bounds.width() * 0.01F * 2, 0);
        textArea.bottom -= bounds.width() * 0.01F * 2;
        textArea.top = textArea.bottom - textPaint.getTextSize();
        canvas.drawText(labels[1], textArea.centerX(), textArea.top + yPos, textPaint);
        textArea.offset(0, -(textArea.height() + (textPaint.getTextSize() / 4f)));
        // The age runs from sentTime to now. prepare() and setPendingTime() clamp sentTime so it
        // is never in the future.
        canvas.drawText(RedAlertUtils.formatDuration(System.currentTimeMillis() - sentTime),
                textArea.centerX(), textArea.top + yPos, textPaint);

        rowRect.top = rowRect.bottom + bounds.width() * 0.01F;
        rowRect.bottom = rowRect.top + height;
        canvas.drawRect(rowRect, shapePaint);
        textArea.set(rowRect);
        textArea.inset(bounds.width() * 0.01F * 2, 0);
        textArea.bottom -= bounds.width() * 0.01F * 2;
        textArea.top = textArea.bottom - textPaint.getTextSize();
        canvas.drawText(labels[3], textArea.centerX(), textArea.top + yPos, textPaint);
        textArea.offset(0, -(textArea.height() + (textPaint.getTextSize() / 4f)));
        canvas.drawText(labels[2], textArea.centerX(), textArea.top + yPos, textPaint);
        if (fade < 1f) {
            if (fade < 0.7f) {
                rowRect.set(bounds);
                shapePaint.setColor(Color.BLACK);
                // The cover shrinks as fade grows. fade 0.35 covers half the height, since 1 -
                // 0.35*1.4285715 = 0.5, and the factor is 1/0.7.
                rowRect.top = rowRect.bottom - bounds.height() * (1f - fade * 1.4285715F);
                canvas.drawRect(rowRect, shapePaint);
            } else if (scaledBitmap != null) {
                // Maps 0.7..1 onto alpha 0..255. For example, fade 0.85 gives 0.15*3.3333333*255 ≈
                // 127.
                float f = ((fade - 0.7F) * 3.3333333F) * 255.0F;
                shapePaint.setAlpha((int) f);
                canvas.drawBitmap(scaledBitmap, imageRect.left, imageRect.top, shapePaint);
                // Resets alpha because shapePaint is shared by every fill in draw().
                shapePaint.setAlpha(255);
            }
        } else if (scaledBitmap != null)
            canvas.drawBitmap(scaledBitmap, imageRect.left, imageRect.top, shapePaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public boolean matchesState(AlertSource state, Uri uri) {
        // True if the given state and uri are already shown or about to be shown
        if (state == AlertSource.CLEAR
                && (this.state == AlertSource.NONE && (pendingState == AlertSource.NONE || pendingState == AlertSource.CLEAR) || pendingState == AlertSource.CLEAR))
            return true;
        // With no pending change the shown URI is compared, otherwise the pending one is.
        if (this.state == state && pendingState == AlertSource.NONE)
            return currentUri.equals(uri);
        else if (pendingState == state)
            return pendingUri.equals(uri);
        return false;
    }

    /**
     * Returns true when apply() can run at once: either a CLEAR, or the same URI as shown, whose
     * bitmap is staged. Returns false when NONE is passed or a thumbnail load was started.
     */
    public boolean prepare(AlertSource state, Uri uri, Rect bounds, long time, int count) {
        if (state == AlertSource.NONE) {
            return false;
        }
        // A URI is required for every state except CLEAR, and CLEAR must come without one. Any
        // mismatch is forced to CLEAR.
        if ((uri == null && state != AlertSource.CLEAR) || (uri != null && state == AlertSource.CLEAR)) {
            Log.e(LOG_TAG,
                    "Inconsitent parameters on preparePictureAlert, setting to clear");
            state = AlertSource.CLEAR;
            uri = null;
        }
        pendingState = state;
        pendingUri = uri;
        pendingSentTime = time;
        pendingCount = count;
        // A sent time in the future is replaced by now, so the age shown is never negative.
        if (time > System.currentTimeMillis()) {
            pendingSentTime = System.currentTimeMillis();
            Log.w(LOG_TAG,
                    "Invalid time for received message (timezone trouble?), using now instead");
        }
        if (pendingUri == null) {
            return true;
        } else if (bounds != null) {
            // Bounds are set before loading because the load is sized to imageRect, which layout
            // derives from them. A real change also reloads the current thumbnail.
            setBounds(bounds);
        }
        if (currentUri != null && currentUri.equals(uri)) {
            // Reuses the shown bitmap. apply() and reloadBitmap() compare identity, so this shared
            // bitmap is not recycled.
            pendingBitmap = scaledBitmap;
            return true;
        }
        pendingUri = uri;
        new ThumbnailLoadTask(this, this.imageRect, false).execute(new Uri[] {
            pendingUri
        });
        return false;
    }

    public void resetScale() {
        this.fade = 1.0F;
    }

    public void setColor(AlertLevel color) {
        applyColor(color, false);
    }

    public void setTextScale(int f) {
        // Scales by 1.1 and truncates: 10 becomes 11, but 5 stays 5.
        label.setScale((int) (f * 1.1));
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Layout and the bitmap reload run only on an actual change, since the reload starts an
        // async load. setBounds(Rect) comes here too.
        if (top != getBounds().top || left != getBounds().left
                || bottom != getBounds().bottom || right != getBounds().right) {
            layout(new Rect(left, top, right, bottom));
            reloadBitmap();
        }
        // Runs after the comparison, so getBounds() still holds the old bounds while they are
        // compared.
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    public void setFrameTime(long frameTime) {
        label.setEndTime(frameTime);
    }

    public void setTheme(BackgroundColor theme) {
        if (this.theme != theme) {
            this.theme = theme;
            // GREEN is the only level whose fill depends on the theme, so only that level is
            // recolored.
            if (currentLevel == AlertLevel.GREEN)
                applyColor(AlertLevel.GREEN, true);
            if (state != AlertSource.NONE)
                label.setColorSet(theme);
        }
    }

    /**
     * Always copies pendingState, so calling it with nothing pending hides the alert. For a shown
     * source it picks the title and label set, reruns layout because both drive font sizing, and
     * pushes them to the label. The time and count are copied only for a shown source, while the
     * bitmap, URI and pending state are swapped or reset in every case.
     */
    public void apply() {
        state = pendingState;
        if (state == AlertSource.CLEAR) {
            state = AlertSource.NONE;
        }
        if (state != AlertSource.NONE) {
            switch (state) {
                case SMS:
                    text = "Message";
                    labels = SMS_LABELS;
                    break;
                case CALLS:
                    text = "Call";
                    labels = CALL_LABELS;
                    break;
                case VIBERMSG:
                    text = "Message";
                    labels = VIBER_LABELS;
                    break;
                case VIBERCALL:
                    text = "Call";
                    labels = VIBER_CALL_LABELS;
                    break;
                case WHATSAPP:
                    text = "Message";
                    labels = WHATSAPP_LABELS;
                    break;
            }
            layout(getBounds());
            label.setContent(text, currentLevel, theme);
            count = pendingCount;
            sentTime = pendingSentTime;
        }
        // Recycles the old bitmap unless it is the very object being promoted, as it is when the
        // URI is unchanged.
        if (scaledBitmap != null && scaledBitmap != pendingBitmap)
            scaledBitmap.recycle();
        scaledBitmap = pendingBitmap;
        pendingBitmap = null;
        currentUri = pendingUri;
        pendingUri = null;
        pendingState = AlertSource.NONE;
    }

    public void updateTime(long aTime) {
        label.updateProgress(aTime, true);
    }

    static Context getContext(PictureAlert alert) {
        return alert.context;
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Replaces the shown bitmap without recycling the previous one.
     */
    static void setScaledBitmap(PictureAlert alert, Bitmap bitmap) {
        alert.scaledBitmap = bitmap;
    }

    static Uri getCurrentUri(PictureAlert alert) {
        return alert.currentUri;
    }

    static Rect getImageRect(PictureAlert alert) {
        return alert.imageRect;
    }

    static Bitmap getPendingBitmap(PictureAlert alert) {
        return alert.pendingBitmap;
    }

    static void setPendingBitmap(PictureAlert alert, Bitmap bitmap) {
        alert.pendingBitmap = bitmap;
    }

    static Uri getPendingUri(PictureAlert alert) {
        return alert.pendingUri;
    }

    static void setPendingUri(PictureAlert alert, Uri uri) {
        alert.pendingUri = uri;
    }

    static void setPendingState(PictureAlert alert, AlertSource state) {
        alert.pendingState = state;
    }

    static StateListener getListener(PictureAlert alert) {
        return alert.listener;
    }

    /**
     * draw() reads this from 0 to 1, and any value of 1 or more shows the bitmap fully.
     */
    public void setFadeLevel(float value) {
        fade = value;
    }

    /**
     * Updates the shown time and count when the source is shown, or else the pending ones when it
     * is pending, and ignores any other source. When both match, only the shown values change.
     */
    public void setPendingTime(AlertSource state, long time, int count) {
        if (this.state == state) {
            sentTime = time;
            this.count = count;
            if (time > System.currentTimeMillis()) {
                sentTime = System.currentTimeMillis();
                Log.w(LOG_TAG,
                        "Invalid time for received message (timezone trouble?), using now instead");
            }
        } else if (pendingState == state) {
            pendingSentTime = time;
            pendingCount = count;
            if (time > System.currentTimeMillis()) {
                pendingSentTime = System.currentTimeMillis();
                Log.w(LOG_TAG,
                        "Invalid time for received message (timezone trouble?), using now instead");
            }
        }
    }

}
