package de.zendero.blueid.client.sdk.demo.util;

/**
 * Hex encoding helpers. toHex(byte[]) writes lowercase, and the chunked variant writes uppercase.
 */
public final class Hex {

    /**
     * Used internally in {@code byte} to {@code char} conversion.
     */
    private static final int BYTE_MASK = 0xF;

    /**
     * Default constructor that will be declared as private in prevention of an instantiation.
     */
    private Hex() {
        // Prevent accidental instantiation
    }

    /**
     * Converts a {@code char} to an {@code int}.
     *
     */
    private static int toDigit(char charValue, int index) {
        int result = Character.digit(charValue, 16);
        if (result == -1) {
            throw new IllegalArgumentException("Illegal hexadecimal character " + charValue + " at index " + index);
        }
        return result;
    }

    /**
     * Convert hex byte array to string hex
     *
     * @param bytes byte array
     *
     * @return hex string
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(byteToHex(b));
        }
        return result.toString();
    }

    /**
     * Writes uppercase groups of maxChunkSize bytes separated by spaces, with a newline after
     * every maxChunksPerLine groups. For 5 bytes, size 2 and 2 per line: "0102 0304\n05 ". A
     * trailing space or newline is always left. maxChunkSize must be at least 1.
     */
    public static String toHex(byte[] bytes, int maxChunkSize, int maxChunksPerLine) {
        StringBuilder builder = new StringBuilder();
        int chunksAdded = 0;
        int processed = 0;
        while (  processed < bytes.length ) {
          int toProcess = Math.min(maxChunkSize, bytes.length - processed);
          byte[] chunk = new byte[toProcess];
          System.arraycopy(bytes, processed, chunk, 0, toProcess);
          builder.append(toHex(chunk).toUpperCase());
          if(++chunksAdded == maxChunksPerLine){
            builder.append('\n');
            chunksAdded = 0;
          }else {
            builder.append(' ');
          }
          processed += toProcess;
        }
        return builder.toString();
    }

     private static String byteToHex(byte b) {
         // The shift runs before the mask, and the mask drops sign-extended bits: (byte) 0xAB
         // gives 10 and 11, so "ab".
         int i = b >>> 4 & BYTE_MASK;
         int j = b & BYTE_MASK;

         return "" + toHexChar(i) + toHexChar(j);
     }

    private static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9)) {
            return (char) ('0' + i);
        }
        return (char) ('a' + (i - 10));
    }
}
