/*
 * Decodes a percent-encoded URL string into text. Each %XX escape is read as one byte, and runs of
 * such bytes are built into code points from their UTF-8 lead and continuation bits, while other
 * characters pass through unchanged. A single pass reads the string. nBit (continuation bytes
 * still expected) and nBits (code point bits gathered so far) carry over between iterations, so
 * one character can span several escapes. A malformed escape returns the input as given, not a
 * partial result.
 */
package com.solverex.community.usb.UStorage;

public class Utils {

    /**
     * Decode Uniform Resource Locators (URL)
     */
    public static String getUTF8CodeInfoFromURL(String url){
        try {
            int nPercent = 0;
            int nLength = url.length();
            int i;
            StringBuffer s = new StringBuffer();
            char c;
            int nBit = -1;
            int nBits = 0;
            int nHex;

            for (i = 0; i < nLength; i++) {
                c = url.charAt(i);
                nPercent = 0;
                if (c == '%') {
                    // Two hex digits must follow the '%', so i may be at most nLength - 3; a '%'
                    // nearer the end returns the input undecoded.
                    if (i < nLength - 2) {
                        char c1 = url.charAt(++i);
                        if ((c1 >= 'a' && c1 <= 'f') ||
                                (c1 >= '0' && c1 <= '9') ||
                                (c1 >= 'A' && c1 <= 'F')) {
                            c = c1;
                            if (Character.isDigit(c)) {
                                nHex = c - '0';
                            } else {
                                nHex = Character.toLowerCase(c) + 10 - 'a';
                            }
                            nHex &= 0x0F;
                            c1 = url.charAt(++i);
                            if ((c1 >= 'a' && c1 <= 'f') ||
                                    (c1 >= '0' && c1 <= '9') ||
                                    (c1 >= 'A' && c1 <= 'F')) {
                                c = c1;
                                if (Character.isDigit(c)) {
                                    nHex = nHex * 16 + c - '0';
                                } else {
                                    nHex = nHex * 16 +
                                            Character.toLowerCase(c) + 10 - 'a';
                                }
                                // For "%C3" the two nibbles give 12 * 16 + 3 = 0xC3, held as a
                                // char so the bit tests below can classify it as a byte value.
                                c = (char) nHex;
                            } else {
                                return url;
                            }
                        } else {
                            return url;
                        }
                    } else {
                        return url;
                    }
                    // Marks c as a decoded byte, so the checks below treat it as part of UTF-8
                    // rather than as a literal character.
                    nPercent = 1;
                }
                // only percent-encoded bytes take part in UTF-8 decoding
                if (nPercent == 0) {
                    s.append(c);
                } else if ((c & 0xC0) == 0x80)    // second part?
                {
                    // Each continuation byte adds six bits: for "%C3%A9" nBits starts at 0x03, and
                    // 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                    nBits = (nBits << 6) | (c & 0x3F);
                    // A code point is appended only when the expected continuation count reaches
                    // zero; one above 0xFFFF, such as "%F0%9F%98%80", becomes a surrogate pair.
                    if (--nBit == 0) {
                        s.appendCodePoint(nBits);
                    }                      // end of UTF8 sequence reached
                } else if ((c & 0x80) == 0x00) {
                    s.append(c);                // normal part
                } else if ((c & 0xE0) == 0xC0) {
                    // A lead byte sets how many continuation bytes must follow and keeps only its
                    // own payload bits, which those following escapes then extend.
                    nBit = 1;                         // 2 char. UTF-8
                    nBits = c & 0x1F;
                } else if ((c & 0xF0) == 0xE0) {
                    nBit = 2;                         // 3 char. UTF-8
                    nBits = c & 0x0F;
                } else if ((c & 0xF8) == 0xF0) {
                    nBit = 3;                         // 4 char. UTF-8
                    nBits = c & 0x07;
                } else if ((c & 0xFC) == 0xF8) {
                    nBit = 4;                         // 5 char. UTF-8
                    nBits = c & 0x03;
                } else {
                    nBit = 5;                        // 6 char. UTF-8
                    nBits = c & 0x01;
                }
            }
            return new String(s.toString());
        }
        catch (Exception e) {
            // A null url fails at url.length() and ends here, so null is returned.
            e.printStackTrace();
            return url;
        }
    }
}
