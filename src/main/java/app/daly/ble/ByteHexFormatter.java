/*
 * Formats one byte as two lowercase hex digits, wrapped as a one-argument function so it can be
 * passed wherever a Function1 is expected; one shared INSTANCE is reused.
 */
package app.daly.ble;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ByteHexFormatter extends Lambda implements Function1 {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter();

    ByteHexFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a Number, or the cast throws ClassCastException.
        return formatHex(((Number) obj).byteValue());
    }

    public final CharSequence formatHex(byte b) {
        // Formatter treats a Byte by its own 8-bit width, so a negative byte prints its
        // two's-complement form: -1 gives "ff" and 10 gives "0a".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
        return format;
    }
}
