package com.pelsalia.billing;

/**
 * Standard Base64 (RFC 4648 alphabet "A-Z a-z 0-9 + /", '=' padding) encoding and decoding.
 */
public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Value of each ASCII character in the alphabet, or -1 when it is not part of it. */
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    private Base64() {
    }

    /** Encodes bytes as padded Base64 text without line breaks. */
    public static String encode(byte[] data) {
        StringBuilder out = new StringBuilder(((data.length + 2) / 3) * 4);
        int i = 0;
        while (i + 3 <= data.length) {
            int group = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            out.append(ALPHABET[(group >> 18) & 0x3f])
               .append(ALPHABET[(group >> 12) & 0x3f])
               .append(ALPHABET[(group >> 6) & 0x3f])
               .append(ALPHABET[group & 0x3f]);
            i += 3;
        }
        int left = data.length - i;
        if (left == 1) {
            int group = (data[i] & 0xff) << 16;
            out.append(ALPHABET[(group >> 18) & 0x3f])
               .append(ALPHABET[(group >> 12) & 0x3f])
               .append("==");
        } else if (left == 2) {
            int group = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            out.append(ALPHABET[(group >> 18) & 0x3f])
               .append(ALPHABET[(group >> 12) & 0x3f])
               .append(ALPHABET[(group >> 6) & 0x3f])
               .append('=');
        }
        return out.toString();
    }

    /**
     * Decodes Base64 text. Whitespace is skipped; padding is optional at the end. Any other
     * character, data after padding, or a dangling single character raises
     * IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Base64 input is null");
        }
        byte[] out = new byte[(text.length() / 4) * 3 + 3];
        int length = 0;
        int group = 0;
        int count = 0;      // characters collected in the current group of four
        int padding = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '=') {
                padding++;
                continue;
            }
            int value = c < 128 ? VALUES[c] : -1;
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base64 character '" + c + "' at " + i);
            }
            if (padding > 0) {
                throw new IllegalArgumentException("Base64 data after padding at " + i);
            }
            group = (group << 6) | value;
            count++;
            if (count == 4) {
                out[length++] = (byte) (group >> 16);
                out[length++] = (byte) (group >> 8);
                out[length++] = (byte) group;
                group = 0;
                count = 0;
            }
        }
        if (count == 1) {
            throw new IllegalArgumentException("Truncated Base64 input");
        } else if (count == 2) {
            out[length++] = (byte) (group >> 4);
        } else if (count == 3) {
            out[length++] = (byte) (group >> 10);
            out[length++] = (byte) (group >> 2);
        }
        if (padding > 2 || (padding > 0 && (count + padding) % 4 != 0)) {
            throw new IllegalArgumentException("Bad Base64 padding");
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
