/*
 * Static helpers for DalyBmsPoller: reads big-endian unsigned 16-bit fields from a response frame,
 * and lazily creates the single shared poller.
 */
package app.daly.ble;

import android.content.Context;

import core.ByteConverter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PollerCompanion {
    public PollerCompanion(DefaultConstructorMarker marker) {
        this();
    }

    private PollerCompanion() {
    }

    /**
     * A static bridge so DalyBmsPoller can call the private reader through its shared companion.
     */
    public static final int readUnsignedShort(PollerCompanion companion, byte[] bytes, int offset) {
        return companion.readUnsignedShortAt(bytes, offset);
    }

    // Big-endian unsigned 16-bit value starting at offset
    private final int readUnsignedShortAt(byte[] bytes, int offset) {
        // Each byte is masked to 8 bits, so the result lies in 0..65535; offset + 1 must lie
        // inside the array, or an ArrayIndexOutOfBoundsException is thrown.
        return (ByteConverter.toInt(bytes[offset + 1]) & 255) | ((ByteConverter.toInt(bytes[offset]) & 255) << 8);
    }

    public final DalyBmsPoller getInstance() {
        return DalyBmsPoller.getInstance();
    }

    public final DalyBmsPoller getOrCreateInstance(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        DalyBmsPoller instance = getInstance();
        if (instance == null) {
            // The application context is stored, so the long-lived singleton does not hold the
            // caller's context.
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            instance = new DalyBmsPoller(applicationContext, null);
            DalyBmsPoller.setInstance(instance);
        }
        return instance;
    }
}
