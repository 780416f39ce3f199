package core;

/**
 * Kotlin's Byte.toInt() for Java callers: widens with the sign, so -1 stays -1.
 */
public final class ByteConverter {
    private ByteConverter() {
    }

    public static int toInt(byte b) {
        // Widening keeps the sign: byte 0xFF gives -1, not 255.
        return b;
    }
}
