/*
 * Converts text to and from \x-style hex escapes. asciiToHex and hexToAscii translate between
 * characters and two-digit hex codes. toPureStr decodes both \xHH sequences and C-style backslash
 * escapes into raw characters. The comparison methods and every escaping method except appendCRLF
 * pass their input through toPureStr first, so a string written with escapes and one written
 * literally compare equal, and an existing \xHH is not escaped a second time. All methods are
 * static and share no state.
 */
package com.valleto.common.util;

import com.valleto.common.services.CommonServiceManager;

import java.util.ArrayList;
import java.util.List;

public class HexUtils {

    /**
     * Each char becomes its uppercase hex code, padded to at least two digits, optionally prefixed
     * with \x, and joined with a space or with nothing. For example, {1, ' ', 'A'} with escape and
     * no space gives \x01\x20\x41. Chars above 0xFF yield three or four digits, which hexToAscii
     * will not read back as one char.
     */
    public static String asciiToHex(final String ascii, boolean escape, boolean addSpace) {
        char[] chars = ascii.toCharArray();
        List<String> hexes = new ArrayList<>();
        for (int aChar : chars) {

            String hexChar = Integer.toHexString(aChar);
            hexChar = hexChar.toUpperCase();
            if (hexChar.length() < 2) {
                hexChar = "0" + hexChar;
            }
            if (escape) {
                hexChar = "\\x" + hexChar;
            }
            hexes.add(hexChar);
        }
        String sep = null;
        if (addSpace) {
            sep = " ";
        } else {
            sep = "";
        }
        return Utils.getTokenSeparatedString(hexes, sep);
    }

    /**
     * Strips every \x prefix and every space, then reads the rest two digits at a time. Codes 31
     * to 127 become the char itself, and other codes are written back as uppercase \xHH. For
     * example, "\x41 \x01" becomes "4101" and yields A followed by the literal text \x01. With an
     * odd digit count the last digit is dropped, because the loop needs a full pair. A non-hex
     * pair makes parseInt throw NumberFormatException.
     */
    public static String hexToAscii(String hex) {
        boolean escaped = hex.contains("\\x");
        if (escaped) {
            hex = hex.replaceAll("\\\\x", "").trim();
        }
        hex = hex.replaceAll(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            if ((decimal >= 31) && (decimal <= 127)) {
                sb.append((char) decimal);
            } else {
                if (decimal < 16) {
                    sb.append("\\x").append("0").append(Integer.toHexString(decimal).toUpperCase());
                } else {
                    sb.append("\\x").append(Integer.toHexString(decimal).toUpperCase());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Both sides are decoded before comparing, so isEquals("A", "\x41") is true. A null on either
     * side always gives false, even when both are null.
     */
    public static boolean isEquals(String str1, String str2) {

        if (str1 == null || str2 == null) {
            return false;
        }
        String pure1 = toPureStr(str1);
        String pure2 = toPureStr(str2);
        // A text that does not decode is compared as given.
        return (pure1 == null ? str1 : pure1).equals(pure2 == null ? str2 : pure2);
    }

    /**
     * Both the text and the substring are decoded first, so "B\x41B" contains both "A" and "\x41",
     * and "BAB" also contains "\x41".
     */
    public static boolean isContains(String str, String substr) {
        if (str == null || substr == null) {
            return false;
        }
        String pureStr = toPureStr(str);
        String pureSubstr = toPureStr(substr);
        return (pureStr == null ? str : pureStr).contains(pureSubstr == null ? substr : pureSubstr);
    }

    /**
     * Decodes \xHH escapes starting from the rightmost one and moving left, replacing the four
     * chars with the single char they encode. It then turns the C-style escapes \b, \t, \n, \f, \r
     * and a doubled backslash into the real chars. For example, B\x41B\n becomes BAB followed by a
     * newline. Returns null when an escape is cut short or its two digits are not hex; isEquals
     * and isContains then compare the text as given.
     */
    public static String toPureStr(String str) {

        StringBuilder buider = new StringBuilder(str);
        int index = buider.lastIndexOf("\\x");
        while (index != -1) {
            if (str.length() < index + 4) {
                return null;
            }
            int code = 0;
            try {
                code = Integer.parseInt(str.substring(index + 2, index + 4), 16);
            } catch (Exception ex) {
                CommonServiceManager.getInstance().getLogService().logDebug("Parse exception, ex");
                return null;
            }
            buider.replace(index, index + 4, Character.toString((char) code));
            index = buider.lastIndexOf("\\x");
        }
        String pureStr = buider.toString();
        String result = Utils.replace(pureStr, "\\b", "\b");
        result = Utils.replace(result, "\\t", "\t");
        result = Utils.replace(result, "\\n", "\n");
        result = Utils.replace(result, "\\f", "\f");
        result = Utils.replace(result, "\\r", "\r");
        result = Utils.replace(result, "\\\\", "\\");

        return result;
    }

    /**
     * Accepts a non-empty run of hex digits whose length is even: "0A1b" passes, "A1B" does not.
     */
    public static boolean isHexData(String str) {
        return str.matches("-?[0-9a-fA-F]+") && str.length() % 2 == 0;
    }

    /**
     * Decodes existing escapes first, then writes chars outside 32..126 as uppercase \xHH, with a
     * zero pad for codes below 16. With allHex the printable chars are hex-escaped too, so "A\r"
     * becomes \x41\x0D instead of A\x0D. Printable codes are at least 0x20, so they never need the
     * pad.
     */
    public static String escapeNonPrintableSerial(String str, boolean allHex) {

        if (str == null) {
            return "";
        }
        // Remove existing escaped hex from string
        str = toPureStr(str);

        if (!Utils.checkNullEmpty(str)) {
            StringBuilder escaped = new StringBuilder();
            char[] chars = str.toCharArray();
            for (char ch : chars) {
                if (ch >= 32 && ch <= 126) {
                    if (allHex) {
                        escaped.append("\\x").append(Integer.toHexString(ch).toUpperCase());
                    } else {
                        escaped.append(ch);
                    }
                } else {
                    // Codes below 16 have a single hex digit, so the added 0 keeps escapes of
                    // codes below 256 four chars long, the width toPureStr reads back.
                    if (ch < 16) {
                        escaped.append("\\x0").append(Integer.toHexString(ch).toUpperCase());
                    } else {
                        escaped.append("\\x").append(Integer.toHexString(ch).toUpperCase());
                    }
                }
            }

            return escaped.toString();
        }
        return str;
    }

    /**
     * Works like escapeNonPrintableSerial without allHex: it decodes, then escapes only the chars
     * outside 32..126. For example, "!!\x00\x01 #" followed by CR LF becomes "!!\x00\x01
     * #\x0D\x0A". When Utils.checkNullEmpty accepts the decoded text, the original input is
     * returned unchanged.
     */
    public static String escapeNonPrintable(String str) {

        if (str == null) {
            return "";
        }
        String pureString = toPureStr(str);

        if (!Utils.checkNullEmpty(pureString)) {
            StringBuilder escaped = new StringBuilder();
            char[] chars = pureString.toCharArray();
            for (char ch : chars) {
                if (ch >= 32 && ch <= 126) {
                    escaped.append(ch);
                } else {
                    if (ch < 16) {
                        escaped.append("\\x0").append(Integer.toHexString(ch).toUpperCase());
                    } else {
                        escaped.append("\\x").append(Integer.toHexString(ch).toUpperCase());
                    }
                }
            }
            return escaped.toString();
        }
        return str;
    }

    /**
     * Cuts the decoded text after its last char in 33..126, so trailing spaces go along with
     * trailing control chars, then escapes what remains. For example, "456test \x0D\n" yields
     * "456test". Text with no char in that range becomes empty.
     */
    public static String trimNonPrintable(String str) {

        if (str == null) {
            return "";
        }
        String pureString = toPureStr(str);

        if (!Utils.checkNullEmpty(pureString)) {
            char[] chars = pureString.toCharArray();
            int lastIndex = -1;
            for (int i = chars.length - 1; i >= 0; i--) {
                char ch = chars[i];
                if ((ch > (char) 32) && (ch <= (char) 126)) {
                    lastIndex = i;
                    break;
                }
            }
            if (lastIndex != -1) {
                pureString = pureString.substring(0, lastIndex + 1);
            } else {
                pureString = "";
            }
        }
        return escapeNonPrintable(pureString);
    }

    /**
     * Escapes chars outside 32..126 as escapeNonPrintable does, but skips toPureStr. Text that
     * already holds \x41 therefore keeps those four chars as literals. Null input returns null.
     */
    public static String appendCRLF(String data) {
        if (data != null) {
            StringBuilder escaped = new StringBuilder();
            char[] chars = data.toCharArray();
            for (char ch : chars) {
                if (ch >= 32 && ch <= 126) {
                    escaped.append(ch);
                } else {
                    if (ch < 16) {
                        escaped.append("\\x0").append(Integer.toHexString(ch).toUpperCase());
                    } else {
                        escaped.append("\\x").append(Integer.toHexString(ch));
                    }
                }
            }
            return escaped.toString();
        }
        return data;
    }

    /**
     * Prints sample conversions to standard output. asciiToHex of chars 1, space and A gives
     * \x01\x20\x41, toPureStr turns it back, and each isEquals and isContains call prints true.
     */
    public static void main(String[] args) {
        char[] chars = {1, ' ', 'A'};
        String input = new String(chars);
        String result = asciiToHex(input, true, false);
        System.out.println("Hex:" + result);
        String A = toPureStr(result);
        System.out.println("A:" + A);
        result = hexToAscii(result);

        System.out.println(isEquals("A", "\\x41"));
        System.out.println(isEquals("A", "A"));

        System.out.println(isContains("B\\x41B", "A"));
        System.out.println(isContains("B\\x41B", "\\x41"));
        System.out.println(isContains("BAB", "\\x41"));

        System.out.println(escapeNonPrintable("!!\\x00\\x01 #\r\n"));
        System.out.println(trimNonPrintable("456test \\x0D\\n"));
    }
}
