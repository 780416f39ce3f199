/*
 * Draws one status readout inside its bounds, either as a label followed by a row of rounded
 * segments (bar mode) or as a single centred line of text, plus a two-sided receive/send meter for
 * the DATAUSEAGE type. setType picks the label, unit, value range, smoothing and sometimes the
 * mode for a StatusItem, and sets the colour from the AlertLevel; setValue clamps readings into
 * that range. fitText chooses a text size for the bounds and reruns, flagged by sizeValid,
 * whenever bounds, mode, type or secondary label change. Animation phases advance only as the
 * stamp from setStamp moves on, and needsRedraw reports which states keep animating or changing
 * over time.
 */
package app.alert;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.veldevik.redalertwallpaper.DataTransferMonitor;
import com.veldevik.redalertwallpaper.RedAlert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignalMeterDrawable extends Drawable {

    private StatusItem type;
    private boolean barMode;
    private Paint paint;
    private int textSize;
    private float textWidth;
    private String label;
    private int minValue;
    private long maxValue;
    private long currentValue;
    /**
     * Reading as passed to setValue, before clamping; text mode prints it for SIGNAL, TEMPERATURE
     * and WIFI.
     */
    private long rawValue;
    /**
     * Stamp at which advancePhase last advanced; shared by every phase counter.
     */
    private long prevStamp;
    private boolean active;
    /**
     * Hysteresis width as a percent of the value range, used by smoothLevel; 0 turns it off.
     */
    private int smoothing;
    /**
     * Last segment count returned by smoothLevel, -1 when none; fitText resets it.
     */
    private int smoothedLevel = -1;
    /**
     * Holds the currentValue, not a time, at which smoothedLevel was last recomputed, -1 when
     * none.
     */
    private long smoothedTime = -1L;
    /**
     * At or below this value a SIGNAL bar blinks and needsRedraw keeps asking for frames.
     */
    private final int signalThreshold = -109;
    /**
     * At or below this value a WIFI bar blinks.
     */
    private final int wifiThreshold = -86;
    /**
     * markPhase cycles 1 to 25, sendPhase and receivePhase 0 to 72, blinkPhase 1 to 20; each steps
     * through advancePhase.
     */
    private int markPhase = 1;
    private int sendPhase = 1;
    private int receivePhase = 1;
    private int blinkPhase = 1;
    /**
     * False until fitText finishes for the current bounds, mode, type and secondary label; draw
     * refits while false.
     */
    private boolean sizeValid;
    private boolean fahrenheit;
    private boolean dimmed;
    private int color;
    private AlertLevel alertLevel;
    private BackgroundColor colorScheme = BackgroundColor.GREEN;
    private StatusItem secondaryType = StatusItem.NONE;
    private long stamp;
    private boolean sndEnabled;
    /**
     * Set from isOffline on each data-usage draw; while true no segments are drawn in either
     * direction.
     */
    private boolean rcvEnabled;
    private boolean unavailable;
    private String unit;
    private DataTransferMonitor dataSource = null;

    /**
     * Indexed by setType and setFahrenheit: 0 battery, 1 signal and wifi, 2 voice, 3 and 4 Celsius
     * and Fahrenheit, 5 the types with no unit.
     */
    private static final String[] UNIT_SUFFIXES = new String[] {
            "%", " dBm", "", "\u00b0C", "\u00b0F", "", "" };

    /**
     * Entries 0 to 4 feed both setType and the secondary-label lookup in fitText; 5 and 6 give
     * CLOCK and DATE empty labels.
     */
    private static final String[] LABELS = new String[] { "Energy", "Signal",
            "Voice", "Temp", "Alarm", "", "", "" };

    private final int segmentCount = 2;
    private final float barRatio = 0.7F;

    private boolean showClock() {
        return true;
    }

    private boolean showDataUsage() {
        return true;
    }

    private boolean showDate() {
        return true;
    }

    /**
     * Finds the text size, stepping up from 1, at which the text first meets the target width or
     * the size reaches the bounds height. Bar mode targets a quarter of the width for the wider of
     * the label and the secondary label, leaving room for the segments; text mode targets the full
     * width with a sample string. Zero-width bounds or a NONE type return with sizeValid
     * unchanged, so draw tries again next time.
     */
    private void fitText() {
        // Segment counts depend on the width, so a smoothed level cached for the old size must not
        // survive the refit.
        this.smoothedLevel = -1;
        this.smoothedTime = -1L;

        Rect r = getBounds();
        if ((r.width() <= 0) || (this.type == StatusItem.NONE))
            return;
        this.textSize = 0;

        if (this.barMode) {
            do {
                this.paint.setTextSize(++this.textSize);

                this.textWidth = this.paint.measureText(this.label);
                if (this.secondaryType != StatusItem.NONE) {
                    String str;
                    switch (this.secondaryType) {
                    case BATTERY:
                        str = LABELS[0];
                        break;
                    case SIGNAL:
                    case WIFI:
                        str = LABELS[1];
                        break;
                    case VOICE:
                        str = LABELS[2];
                        break;
                    case TEMPERATURE:
                        str = LABELS[3];
                        break;
                    case ALARM:
                        str = LABELS[4];
                        break;
                    default:
                        str = "";
                    }
                    this.textWidth = Math.max(this.textWidth,
                            this.paint.measureText(str));
                }
            } while ((this.textWidth < r.width() * 0.25F)
                    && (this.textSize < r.height()));
        } else {
            // The sample uses whichever bound has the larger magnitude so the longest likely
            // number fits: SIGNAL compares 51 with 113 and measures "Signal: -113 dBm", BATTERY
            // measures "Energy: 100%". ALARM measures its fixed 00d 00h 00m form.
            String strTest = this.type == StatusItem.ALARM ? formatAlarm(true)
                    : this.type == StatusItem.CLOCK ? formatTime()
                            : this.type == StatusItem.DATE ? formatDate()
                                    : this.label
                                            + ": "
                                            + (Math.abs(this.maxValue) > Math
                                                    .abs(this.minValue) ? this.maxValue
                                                    : this.minValue) + this.unit;
            do {
                this.paint.setTextSize(++this.textSize);
                this.textWidth = this.paint.measureText(strTest);
            } while ((this.textWidth < r.width())
                    && (this.textSize < r.height()));
        }
        this.sizeValid = true;
    }

    /**
     * Draws the receive meter from the left edge and the send meter mirrored from the right edge,
     * each made of a rounded cap, a short bar, a label, a row of segments and a filler block
     * reaching towards the centre. All sizes are fractions of the bounds width, and a source
     * reporting isUnsupported gets a centred notice instead. Nothing is drawn without a data
     * source, which setAlert supplies and setType or setValue remove.
     */
    private void drawDataUsage(Canvas canvas) {
        if (this.dataSource == null)
            return;

        Rect r = getBounds();
        RectF area;
        Rect copy;
        if (this.dataSource.isUnsupported()) {
            // Shrinks a local size from textSize until the notice fits the width; the textSize
            // field is left alone, and placing the baseline size/2 below the centre roughly
            // centres the text.
            int size = this.textSize;
            String hiddenWarning = "Not Supported By Device";
            while (this.paint.measureText(hiddenWarning) > r.width()) {
                size--;
                this.paint.setTextSize(size);
            }
            this.paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(hiddenWarning, r.centerX(), r.centerY() + size / 2,
                    this.paint);
        } else {
            this.sndEnabled = this.dataSource.isIdle();
            this.rcvEnabled = this.dataSource.isOffline();

            // Worked for a bounds width of 1000: nub width 70, central gap (borderWidth) 20,
            // spacing 10, cap 50, short bar 50, label 120.
            float nubWidth = r.width() * 0.07F;
            float borderWidth = r.width() * 0.02F;
            float spacing = r.width() * 0.01F;
            float nubHeight = r.width() * 0.05F;
            float lowerBar = r.width() * 0.05F;
            float labelWidth = r.width() * 0.12F;
            // Each half gets what remains after its fixed parts and half the central gap: 1000 - 2
            // x 320 - 20 leaves 340, so barArea is 170. The receive filler then ends at 490 and
            // the send filler starts at 510, leaving exactly borderWidth between them.
            float barArea = (r.width() - 2.0F
                    * (nubHeight + lowerBar + 2.0F * spacing + labelWidth
                            + nubWidth + spacing) - borderWidth) / 2.0F;

            // Unlike the notice branch this lowers the textSize field itself, so the smaller size
            // persists through later draws until fitText runs again.
            while (Math.max(this.paint.measureText("SND"),
                    this.paint.measureText("RCV")) > labelWidth) {
                this.paint.setTextSize(--this.textSize);
            }

            area = new RectF();
            this.paint.setTextAlign(Paint.Align.LEFT);

            if (this.dataSource.isReceiving()) {
                this.paint.setColor(this.color);
            } else {
                // ANDing keeps the RGB bits and caps the alpha byte at 0x50, about 31% opacity;
                // the 0x90 mask used for lit segments caps it near 56%.
                this.paint.setColor(this.color & 0x50FFFFFF);
            }

            // The cap is a rounded rectangle two cap-widths wide; the short bar then covers its
            // inner half, giving it a square inner edge.
            area.set(r);
            area.right = (area.left + 2.0F * nubHeight);
            canvas.drawRoundRect(area, area.width() * 0.4F, area.width() * 0.4F,
                    this.paint);
            area.left += nubHeight;
            area.right = (area.left + lowerBar);
            // Black is painted first, without anti-aliasing, so the translucent bar replaces the
            // translucent cap beneath it instead of blending into a brighter overlap.
            if (!this.dataSource.isReceiving()) {
                this.paint.setAntiAlias(false);
                this.paint.setColor(Color.BLACK);
                canvas.drawRect(area, this.paint);
                this.paint.setColor(this.color & 0x50FFFFFF);
                canvas.drawRect(area, this.paint);
                this.paint.setAntiAlias(true);
            } else {
                canvas.drawRect(area, this.paint);
            }
            area.left = (area.right + spacing);
            area.right = (area.left + labelWidth);
            canvas.drawText("RCV", area.left, area.centerY() + this.textSize / 2, this.paint);

            area.left = (area.right + spacing);
            area.right = (area.left + barArea);

            // Segment size and gap come from 70% of the bounds width, as in the bar-mode meter: 14
            // and 7 pixels at width 1000. numSeg is the bar width in pixels, so 170 / 21 gives 8
            // segments.
            copy = copyBounds();
            copy.left = ((int) (copy.left + 0.3F * copy.width()));
            int segmentSize = (int) (0.02D * copy.width());
            int segmentGap = (int) (0.01D * copy.width());
            int numSeg = (int) Math.floor(area.width());
            int numSegments = numSeg / (segmentGap + segmentSize);
            // The second advancePhase call in the same frame sees now equal to prevStamp and also
            // advances, so both directions step together.
            if (advancePhase(0) > 0) {
                if (this.dataSource.getReceiveRate() > 0.0F) {
                    // Higher rates step the phase faster: a rate of 1.0 adds 12 per step. A rate
                    // of zero or less parks the phase at 0, and the loop below then lights no
                    // segment.
                    this.receivePhase += Math
                            .round(this.dataSource.getReceiveRate() * 11.0F) + 1;
                    if (this.receivePhase > 72)
                        this.receivePhase = 1;
                } else {
                    this.receivePhase = 0;
                }
            }
            RectF accessRect = new RectF(area);
            accessRect.right = (accessRect.left + segmentSize);

            for (int i = 0; i < numSegments; i++) {
                // Every third segment is lit, and the pattern shifts by one segment each time
                // receivePhase crosses a multiple of 24, so 72 is one full cycle of three
                // positions.
                if ((this.dataSource.getReceiveRate() > 0.0F)
                        && ((this.receivePhase / 24 + i) % 3 == 0)) {
                    if (this.dataSource.isReceiving()) {
                        this.paint.setColor(this.color);
                    } else {
                        this.paint.setColor(this.color & 0x90FFFFFF);
                    }
                } else {
                    this.paint.setColor(this.color & 0x50FFFFFF);
                }
                if (!this.rcvEnabled) {
                    canvas.drawRoundRect(accessRect, 2.0F, 2.0F, this.paint);
                }
                accessRect.offset(segmentGap + segmentSize, 0.0F);
            }
            if (this.dataSource.isReceiving()) {
                this.paint.setColor(this.color);
            } else {
                this.paint.setColor(this.color & 0x50FFFFFF);
            }
            // accessRect ends one step past the last segment, so subtracting a step starts the
            // filler one spacing after the last segment; its right edge stretches by nubWidth plus
            // spacing towards the centre.
            area.left = (accessRect.right + spacing - (segmentGap + segmentSize));
            area.right += nubWidth + spacing;
            canvas.drawRect(area, this.paint);

            if (this.dataSource.isSending()) {
                this.paint.setColor(this.color);
            } else {
                this.paint.setColor(this.color & 0x50FFFFFF);
            }
            // The send side mirrors the receive side from the right edge, with segments laid out
            // leftwards.
            area.set(r);
            area.left = (area.right - 2.0F * nubHeight);
            canvas.drawRoundRect(area, area.width() * 0.4F, area.width() * 0.4F,
                    this.paint);
            area.right -= nubHeight;
            area.left = (area.right - lowerBar);
            if (!this.dataSource.isSending()) {
                this.paint.setAntiAlias(false);
                this.paint.setColor(Color.BLACK);
                canvas.drawRect(area, this.paint);
                this.paint.setColor(this.color & 0x50FFFFFF);
                canvas.drawRect(area, this.paint);
                this.paint.setAntiAlias(true);
            } else {
                canvas.drawRect(area, this.paint);
            }
            area.right = (area.left - spacing);
            area.left = (area.right - labelWidth);

            canvas.drawText("SND", area.right - this.paint.measureText("SND"), area.centerY()
                    + this.textSize / 2, this.paint);

            area.right = (area.left - spacing);
            area.left = (area.right - barArea);

            if (advancePhase(0) > 0) {
                if (this.dataSource.getSendRate() > 0.0F) {
                    this.sendPhase += Math
                            .round(this.dataSource.getSendRate() * 11.0F) + 1;
                    if (this.sendPhase > 72)
                        this.sendPhase = 1;
                } else {
                    this.sendPhase = 0;
                }
            }
            accessRect.set(area);
            accessRect.left = (accessRect.right - segmentSize);
            for (int i = 0; i < numSegments; i++) {
                if ((this.dataSource.getSendRate() > 0.0F)
                        && ((this.sendPhase / 24 + i) % 3 == 0)) {
                    if (this.dataSource.isSending()) {
                        this.paint.setColor(this.color);
                    } else {
                        this.paint.setColor(this.color & 0x90FFFFFF);
                    }
                } else {
                    this.paint.setColor(this.color & 0x50FFFFFF);
                }
                if (!this.rcvEnabled) {
                    canvas.drawRoundRect(accessRect, 2.0F, 2.0F, this.paint);
                }
                accessRect.offset(-(segmentGap + segmentSize), 0.0F);
            }

            if (this.dataSource.isSending()) {
                this.paint.setColor(this.color);
            } else {
                this.paint.setColor(this.color & 0x50FFFFFF);
            }
            // Same correction as the receive filler, mirrored: at width 1000 this block spans 510
            // to 589.
            area.right = (accessRect.left - spacing + (segmentGap + segmentSize));
            area.left -= nubWidth + spacing;
            canvas.drawRect(area, this.paint);
        }
    }

    /**
     * With defaultText the fixed sample is returned for sizing. Otherwise currentValue is read as
     * a target in epoch milliseconds; a future, available target shows a countdown led by its
     * largest nonzero unit, keeping at most three units, e.g. 90061 s left gives 1d 1h 1m and 3725
     * s gives 1h 2m 5s. A past target or an unavailable reading shows Not Set.
     */
    private String formatAlarm(boolean defaultText) {
        if (defaultText) {
            return this.label + ": " + "00d 00h 00m";
        }
        if ((System.currentTimeMillis() < this.currentValue)
                && (!this.unavailable)) {
            long secondsLeft = (this.currentValue - System.currentTimeMillis()) / 1000L;
            int seconds = (int) (secondsLeft % 60L);
            int minutes = (int) (secondsLeft / 60L % 60L);
            int hours = (int) (secondsLeft / 3600L % 24L);
            int days = (int) (secondsLeft / 86400L);
            if (days > 0) {
                return this.label + ": " + String.valueOf(days) + "d "
                        + String.valueOf(hours) + "h "
                        + String.valueOf(minutes) + "m";
            }
            if (hours > 0) {
                return this.label + ": " + String.valueOf(hours) + "h "
                        + String.valueOf(minutes) + "m "
                        + String.valueOf(seconds) + "s";
            }
            if (minutes > 0) {
                return this.label + ": " + String.valueOf(minutes) + "m "
                        + String.valueOf(seconds) + "s";
            }
            return this.label + ": " + String.valueOf(seconds) + "s";
        }

        return this.label + ": " + "Not Set";
    }

    /**
     * Converts currentValue into lit segments out of ceiling from its position between minValue
     * and maxValue. SIGNAL uses a 0.55 power curve so weak signals still fill part of the bar:
     * with ceiling 20, -100 dBm is 13/62 of the range and gives 8 segments instead of the linear
     * 4. Other types round linearly, e.g. 57% battery gives 11 of 20. An unavailable reading gives
     * 0.
     */
    private int smoothLevel(int ceiling) {
        if (this.unavailable) {
            return 0;
        }
        int result;
        if (this.type == StatusItem.SIGNAL) {
            result = (int) Math
                    .floor(ceiling
                            * (Math.pow(
                                    Math.abs(this.currentValue - this.minValue),
                                    0.55) / (float) Math.pow(
                                    Math.abs(this.minValue - this.maxValue),
                                    0.55)));
        } else {
            result = Math
                    .round(ceiling
                            * ((float) Math.abs(this.currentValue - this.minValue) / Math
                                    .abs(this.minValue - this.maxValue)));
        }

        // SIGNAL and WIFI show at least one segment while available, so the weakest reading is
        // never drawn as empty.
        if ((result == 0)
                && ((this.type == StatusItem.SIGNAL) || (this.type == StatusItem.WIFI)))
            result = 1;

        // Hysteresis: the cached level is kept while the value stays within range/100 x smoothing
        // of the value it was recorded at, except at either end of the range, which always shows
        // exactly. For BATTERY (smoothing 1, range 100) a level of 11 recorded at 57 stays 11 at
        // 58, though 58 alone rounds to 12, and becomes 12 at 59. A fresh result equal to the
        // cached level leaves the reference value unmoved.
        if ((this.smoothing != 0)
                && (this.smoothedLevel != -1)
                && (this.smoothedTime != -1L)
                && (this.currentValue != this.maxValue)
                && (this.currentValue != this.minValue)
                && ((result == this.smoothedLevel) || (Math
                        .abs(this.currentValue - this.smoothedTime) <= Math
                        .abs(this.minValue - this.maxValue) / 100.0F
                        * this.smoothing))) {
            return this.smoothedLevel;
        }
        this.smoothedLevel = result;
        this.smoothedTime = this.currentValue;
        return this.smoothedLevel;
    }

    private String formatTime() {
        return DateFormat.getTimeInstance(DateFormat.LONG).format(new Date());
    }

    /**
     * Builds an abbreviated weekday followed by the locale's long date with the current year
     * number removed and any trailing comma dropped. Because this text changes from day to day and
     * its width varies, draw refits the text size on every DATE frame.
     */
    private String formatDate() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        Date now = new Date();
        String d = df.format(now);
        d = d.replace(Integer.valueOf(df.getCalendar().get(Calendar.YEAR))
                .toString(), "");
        d = d.trim();
        if (d.endsWith(",")) {
            d = d.substring(0, d.length() - 1);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        return sdf.format(now) + ", " + d;
    }

    /**
     * Returns phase + 1 when the stamp has moved at least 35 units past the last advance or not
     * moved at all, and phase unchanged otherwise; each advance records the stamp. The equality
     * case lets several counters advance in one frame, and without fresh setStamp calls every draw
     * advances. Callers pass 0 to get a 0 or 1 test, or a counter to step it.
     */
    private int advancePhase(int phase) {
        long now = this.stamp;
        if ((now >= this.prevStamp + 35L) || (now == this.prevStamp)) {
            this.prevStamp = now;
            return phase + 1;
        }
        return phase;
    }

    public SignalMeterDrawable(Typeface font) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeWidth(2.0F);
        if (font != null)
            this.paint.setTypeface(font);
    }

    /**
     * True for bar-mode BATTERY or VOICE while active, for a bar-mode SIGNAL between -113 and the
     * blink threshold, and in any mode for ALARM while available, CLOCK, DATE and DATAUSEAGE;
     * other states stay static until a setter changes them.
     */
    public boolean needsRedraw() {
        return ((((this.type == StatusItem.BATTERY) && (this.active))
                || ((this.type == StatusItem.VOICE) && (this.active)) || ((this.type == StatusItem.SIGNAL)
                && (this.currentValue >= -113L) && (this.currentValue <= this.signalThreshold)))
                && (this.barMode))
                || ((((this.type == StatusItem.ALARM) && (!this.unavailable)) || ((this.type == StatusItem.CLOCK) && (showClock())))
                        || ((this.type == StatusItem.DATE) && (showDate())) || ((this.type == StatusItem.DATAUSEAGE) && (showDataUsage())));
    }

    public void draw(Canvas canvas) {
        if (this.type == StatusItem.NONE) {
            return;
        }
        // DATE refits on every draw because its text changes; a refit that still fails, as with
        // zero width, skips drawing.
        if ((!this.sizeValid)
                || ((this.type == StatusItem.DATE) && (showDate())))
            fitText();
        if (!this.sizeValid)
            return;

        Rect r = getBounds();

        // The bounds are filled black first so translucent segment colours always sit on black.
        this.paint.setColor(Color.BLACK);
        canvas.drawRect(r, this.paint);
        this.paint.setColor(this.color);
        this.paint.setTextSize(this.textSize);

        if (this.type == StatusItem.DATAUSEAGE) {
            drawDataUsage(canvas);
            return;
        }
        if (this.barMode) {
            if (this.active) {
                this.markPhase = advancePhase(this.markPhase);
                if (this.markPhase > 25)
                    this.markPhase = 1;
            }
            boolean blink = false;
            // Blinking applies to SIGNAL at or below -109 and WIFI at or below -86; blinkPhase
            // cycles 1 to 20 and lit segments dim for its second half, 11 to 20.
            if ((this.currentValue >= this.minValue)
                    && (((this.type == StatusItem.SIGNAL) && (this.currentValue <= this.signalThreshold)) || ((this.type == StatusItem.WIFI) && (this.currentValue <= this.wifiThreshold)))) {
                this.blinkPhase = advancePhase(this.blinkPhase);
                if (this.blinkPhase > 20)
                    this.blinkPhase = 1;
                if (this.blinkPhase > 10)
                    blink = true;
            } else {
                this.blinkPhase = 1;
            }

            this.paint.setTextAlign(Paint.Align.LEFT);

            // The label sits at the left edge and the segment row starts 30% in; fitText kept the
            // label within a quarter of the width.
            canvas.drawText(this.label, r.left, r.centerY()
                    + this.textSize / 2, this.paint);

            Rect copy = copyBounds();
            copy.left = ((int) (copy.left + 0.3F * copy.width()));
            // The row is squeezed to the text height and nudged down a tenth of it to line up with
            // the label. At width 1000 the row is 700 wide with 14-pixel segments and 7-pixel
            // gaps, giving 33 segments.
            copy.inset(0, (r.height() - this.textSize) / 2);
            copy.offset(0, (int) (this.textSize * 0.1F));
            int segmentSize = (int) (0.02D * copy.width());
            int segmentGap = (int) (0.01D * copy.width());
            int numSegments = (int) Math.floor(copy.width()
                    / (segmentGap + segmentSize));
            RectF segment = new RectF(copy);
            segment.right = (segment.left + segmentSize);
            int lit = smoothLevel(numSegments);
            // Dimmed wins over everything, then blink for lit segments; unlit segments of an
            // active meter brighten every fifth one, and the mark moves one position per 5
            // markPhase steps, 25 steps being a full cycle.
            for (int i = 0; i < numSegments; i++) {
                if (i < lit) {
                    if (this.dimmed) {
                        this.paint.setColor(this.color & 0x60FFFFFF);
                    } else if (blink) {
                        this.paint.setColor(this.color & 0x90FFFFFF);
                    } else
                        this.paint.setColor(this.color);
                } else if (this.dimmed) {
                    this.paint.setColor(this.color & 0x15FFFFFF);
                } else if (this.active) {
                    if ((this.markPhase / 5 + i) % 5 == 0)
                        this.paint.setColor(this.color & 0x90FFFFFF);
                    else
                        this.paint.setColor(this.color & 0x50FFFFFF);
                } else {
                    this.paint.setColor(this.color & 0x50FFFFFF);
                }
                canvas.drawRoundRect(segment, 2.0F, 2.0F, this.paint);
                segment.offset(segmentGap + segmentSize, 0.0F);
            }
        } else {
            // SIGNAL, TEMPERATURE and WIFI print the unclamped reading, so -120 dBm shows as -120
            // although the meter range stops at -113.
            long value;
            switch (this.type) {
            case SIGNAL:
            case TEMPERATURE:
            case WIFI:
                value = this.rawValue;
                break;
            default:
                value = this.currentValue;
            }
            this.paint.setTextAlign(Paint.Align.CENTER);
            // ALARM, CLOCK and DATE use their own formatting; next an unavailable reading shows
            // the label with a dash, and Fahrenheit converts the Celsius reading, e.g. 25 becomes
            // round(77.0) = 77.
            String strAll = this.type == StatusItem.ALARM ? formatAlarm(false)
                    : this.type == StatusItem.CLOCK ? formatTime()
                            : this.type == StatusItem.DATE ? formatDate()
                                    : this.unavailable ? this.label + ": -"
                                            : this.type == StatusItem.TEMPERATURE && this.fahrenheit ? this.label
                                                    + ": "
                                                    + String.valueOf(Math
                                                            .round(value
                                                                    * 9.0F
                                                                    / 5.0F + 32.0F))
                                                    + this.unit
                                                    : this.label
                                                            + ": "
                                                            + value
                                                            + this.unit;
            canvas.drawText(strAll, r.centerX(), r.centerY()
                    + this.textSize / 2, this.paint);
        }
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public StatusItem getType() {
        return this.type;
    }

    /**
     * setType runs first because it clears dataSource; the source is attached afterwards so
     * drawDataUsage has something to draw.
     */
    public void setAlert(StatusItem type, AlertLevel level,
            DataTransferMonitor dataSource) {
        setType(type, level, true);
        this.dataSource = dataSource;
        this.sndEnabled = false;
    }

    /**
     * The colour follows the level on every call, GREEN using the stored colour scheme and any
     * other level keeping the previous colour. A change of bar mode invalidates the text size.
     * Repeating the current type returns early, keeping label, range and animation state; a new
     * type resets secondary label, active, dimmed and blink, and VOICE, ALARM, CLOCK, DATE and
     * DATAUSEAGE then override the requested bar mode.
     */
    public void setType(StatusItem type, AlertLevel level, boolean barMode) {
        this.dataSource = null;
        this.alertLevel = level;
        switch (level) {
        case RED:
            this.color = Color.argb(255, 173, 0, 0);
            break;
        case YELLOW:
            this.color = Color.argb(255, 200, 200, 0);
            break;
        case GREEN:
            switch (this.colorScheme) {
            case GREEN:
                this.color = RedAlert.COLOR_GREEN;
                break;
            case BLUE:
                this.color = RedAlert.COLOR_BLUE;
                break;
            case GRAY:
                this.color = RedAlert.COLOR_GREY;
            }

            break;
        default:
            break;
        }

        if (barMode != this.barMode) {
            this.sizeValid = false;
        }
        this.barMode = barMode;

        if (this.type == type) {
            return;
        }
        this.secondaryType = StatusItem.NONE;
        this.sizeValid = false;
        this.active = false;
        this.dimmed = false;
        this.blinkPhase = 1;
        this.type = type;
        switch (type) {
        case BATTERY:
            this.label = LABELS[0];
            this.unit = UNIT_SUFFIXES[0];
            this.minValue = 0;
            this.maxValue = 100L;
            this.smoothing = 1;
            break;
        case SIGNAL:
            this.label = LABELS[1];
            this.unit = UNIT_SUFFIXES[1];
            this.smoothing = 0;
            this.minValue = -113;
            this.maxValue = -51L;
            break;
        case WIFI:
            this.label = LABELS[1];
            this.unit = UNIT_SUFFIXES[1];
            this.smoothing = 0;
            this.minValue = -95;
            this.maxValue = -55L;
            break;
        case VOICE:
            this.label = LABELS[2];
            this.unit = UNIT_SUFFIXES[2];
            this.smoothing = 0;
            this.minValue = 0;
            this.maxValue = 100L;
            this.barMode = true;
            break;
        case TEMPERATURE:
            this.label = LABELS[3];
            // The unit reflects the Fahrenheit flag at this moment; setFahrenheit updates it
            // later.
            this.unit = UNIT_SUFFIXES[(this.fahrenheit ? 4 : 3)];
            this.minValue = 10;
            this.maxValue = 60L;
            this.smoothing = 1;
            break;
        case ALARM:
            this.label = LABELS[4];
            this.unit = UNIT_SUFFIXES[5];
            this.minValue = 0;
            this.maxValue = Long.MAX_VALUE;
            this.smoothing = 0;
            this.barMode = false;
            break;
        case CLOCK:
            this.label = LABELS[5];
            this.unit = UNIT_SUFFIXES[5];
            this.minValue = 0;
            this.maxValue = Long.MAX_VALUE;
            this.smoothing = 0;
            this.barMode = false;
            break;
        case DATE:
            this.label = LABELS[6];
            this.unit = UNIT_SUFFIXES[5];
            this.minValue = 0;
            this.maxValue = Long.MAX_VALUE;
            this.smoothing = 0;
            this.barMode = false;
            break;
        case DATAUSEAGE:
            this.label = "IN OUT";
            this.unit = "";
            this.minValue = 0;
            this.maxValue = Long.MAX_VALUE;
            this.smoothing = 0;
            this.barMode = true;
            break;
        default:
            break;
        }
    }

    /**
     * The secondary label only affects bar-mode sizing, so text mode keeps its size.
     */
    public void setSecondaryType(StatusItem type) {
        if ((type != this.secondaryType) && (this.barMode)) {
            this.sizeValid = false;
        }
        this.secondaryType = type;
    }

    /**
     * The colour changes at once only at GREEN level; otherwise the scheme waits for the next
     * setType with GREEN.
     */
    public void setColorScheme(BackgroundColor scheme) {
        this.colorScheme = scheme;
        if (this.alertLevel != AlertLevel.GREEN)
            return;
        switch (scheme) {
        case GREEN:
            this.color = RedAlert.COLOR_GREEN;
            break;
        case BLUE:
            this.color = RedAlert.COLOR_BLUE;
            break;
        case GRAY:
            this.color = RedAlert.COLOR_GREY;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setFahrenheit(boolean enabled) {
        this.fahrenheit = enabled;

        if (this.type != StatusItem.TEMPERATURE)
            return;
        this.unit = UNIT_SUFFIXES[(enabled ? 4 : 3)];
    }

    public void setAlpha(int alpha) {
    }

    /**
     * Refitting only on a real change avoids rerunning the measuring loops when the same bounds
     * are set again.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        Rect curBounds = getBounds();
        if ((curBounds.top != top) || (curBounds.left != left)
                || (curBounds.right != right)
                || (curBounds.bottom != bottom)) {
            super.setBounds(left, top, right, bottom);
            fitText();
        }
    }

    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * This stamp is the only clock advancePhase reads; its unit is whatever the caller supplies.
     */
    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    /**
     * currentValue is clamped into the type's range, e.g. SIGNAL -120 becomes -113, while rawValue
     * keeps -120. Clearing dataSource means any setValue stops data-usage drawing until setAlert
     * runs again.
     */
    public void setValue(long value, boolean unavailable) {
        if (Math.min(Math.max(value, this.minValue), this.maxValue) != value) {
            this.currentValue = Math.min(Math.max(value, this.minValue),
                    this.maxValue);
        } else {
            this.currentValue = value;
        }
        this.rawValue = value;
        this.unavailable = unavailable;
        this.dataSource = null;
    }
}
