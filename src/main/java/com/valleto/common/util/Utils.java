/*
 * Gathers static helpers that the rest of the code calls directly: lenient null, empty and
 * text-based equality checks, and string-to-number parsing that falls back to defaults instead of
 * throwing. It also covers splitting and replacing text, JSON reading and writing through one
 * shared Jackson mapper, file and stream reading, a guarded image lookup, socket connecting, a
 * reversible character shift and random alphanumeric keys. The only shared state is the mapper and
 * the random generator, both built once when the class loads, and no call order is needed.
 */
package com.valleto.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valleto.common.exceptions.DataException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers shared by every part: null and equality checks, conversions, JSON, files and keys.
 */
public class Utils {

    /**
     * One mapper serves every JSON call, and Jackson mappers may be shared across threads once
     * configured, so it must not be reconfigured later. Unknown JSON properties are ignored when
     * reading. Objects with no readable properties are written as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * The 62 letters and digits that random keys draw from, so every generated key fits the
     * pattern isValidSecurityKey checks.
     */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null, blank text and empty collections, maps and arrays count as empty. Numbers and booleans
     * are empty only when null.
     */
    public static boolean checkNullEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Only object arrays are checked here: an empty primitive array such as int[0] is not an
        // Object[], so it falls through to false.
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    /**
     * Values of different types, such as an enum and its name, are equal when their text is.
     */
    public static boolean checkEquals(Object first, Object second) {
        if (Objects.equals(first, second)) {
            return true;
        }
        // This is the fallback when equals fails across types. Integer 1 and Long 1L differ under
        // equals but both print "1", so they count as equal. Null only equals null, which the step
        // above already caught.
        return first != null && second != null && first.toString().equals(second.toString());
    }

    /**
     * Null counts as empty text, so null equals "".
     */
    public static boolean checkEqualsIgnoreNull(Object first, Object second) {
        return checkEquals(first == null ? "" : first, second == null ? "" : second);
    }

    /**
     * Compares the text of both sides ignoring case, with null read as empty, so null equals ""
     * and "On" equals "ON".
     */
    public static boolean checkEqualsIgnoreNullAndCase(Object first, Object second) {
        return (first == null ? "" : first.toString()).equalsIgnoreCase(second == null ? "" : second.toString());
    }

    /**
     * A null list holds nothing and gives false. A null entry matches a null or empty value
     * because both read as empty text.
     */
    public static boolean containsIgnoreCase(List<String> list, String value) {
        if (list != null) {
            for (String item : list) {
                if (checkEqualsIgnoreNullAndCase(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static int getInt(String value) {
        return getInt(value, 0);
    }

    /**
     * The text is trimmed first. Null input, text such as "12a" and numbers beyond the int range
     * all land in the catch and give defaultValue.
     */
    public static int getInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Never gives null: the int from getInt is boxed, so null or bad input yields 0.
     */
    public static Integer getIntegerValue(String value) {
        return getInt(value);
    }

    /**
     * As with getInt, null, unparseable or out-of-range text gives 0 rather than an exception.
     */
    public static long getLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * " 1.5 " gives 1.5, while null or unparseable text gives 0.
     */
    public static double getDoubleValue(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean getBoolean(Object value) {
        // Boolean.parseBoolean ignores case, so "TRUE" and " true " give true. Any other text,
        // including "yes" or "1", gives false.
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * Splits on the separator as it is written, not as a pattern. Blank entries are dropped, the
     * others are kept untrimmed. The list can be changed.
     */
    public static List<String> getValueAsList(String value, String separator) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            // Quoting keeps separators such as "." or "|" literal. Example: "a,,b, " split on ","
            // gives "a", "", "b" and " ", and dropping the two blanks leaves [a, b].
            for (String item : value.split(Pattern.quote(separator))) {
                if (!checkNullEmpty(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public static String getTokenSeparatedString(List<String> tokens, String separator) {
        // Null entries print as "null", and ["a", "b"] joined with "," gives "a,b".
        return String.join(separator, tokens);
    }

    public static List<String> createList(String[] values) {
        // The values are copied into an ArrayList because Arrays.asList gives a fixed-size list
        // backed by the array. The result can grow and does not write through to values.
        return new ArrayList<>(Arrays.asList(values));
    }

    public static String replace(String value, String search, String replacement) {
        return value == null ? null : value.replace(search, replacement);
    }

    public static String replaceIgnoreCase(String value, String search, String replacement) {
        // Quoting the search makes regex characters match literally, and quoteReplacement stops $
        // and \ in the replacement from being read as group references. Example: "Hello HELLO"
        // with "hello" and "X" gives "X X".
        return Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE).matcher(value)
                .replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Each backspace removes itself and the character before it, as on a terminal: "abc\bdef"
     * gives "abdef".
     */
    public static String replaceBackspace(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\b') {
                // A backspace with nothing before it is dropped without effect, so "\bab" gives
                // "ab".
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String replaceSpaceChar(String value) {
        // Each whitespace character, tabs and line breaks included, becomes one underscore: "a
        // b\tc" gives "a_b_c".
        return value.replaceAll("\\s", "_");
    }

    /**
     * "http://10.0.0.5:80" gives "10.0.0.5_80", fit for a file name.
     */
    public static String getSafeNameFromUrl(String url) {
        // The scheme is stripped first so its "://" leaves no underscores. Then everything except
        // letters, digits, dots and hyphens becomes "_", so "host/a/b" gives "host_a_b".
        return url.replaceAll("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9.-]", "_");
    }

    public static boolean isHexData(String value) {
        // An optional leading # is followed by at least one hex digit. "#1F" and "1f" pass, while
        // "#" and "" do not.
        return value != null && value.matches("#?[0-9A-Fa-f]+");
    }

    public static String correctFileSeparator(String path) {
        // Both kinds of slash become the platform separator, so a path written with either kind
        // resolves on this system.
        return path == null ? null : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * The environment variable wins; otherwise the system property of the same name.
     */
    public static String getSystemEnvProperty(String name) {
        String value = System.getenv(name);
        return value != null ? value : System.getProperty(name);
    }

    public static void logInfo(String msg) {
        System.out.println(msg);
    }

    /**
     * Jackson reports write errors as checked IOExceptions, and they are rethrown inside
     * DataException, which this method does not declare, so callers need no try block.
     */
    public static String writeJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new DataException(e);
        }
    }

    public static void writeJson(File file, Object value) {
        writeJson(file, value, false);
    }

    public static void writeJson(File file, Object value, boolean pretty) {
        try {
            // Pretty output adds indentation and line breaks. Otherwise the JSON is written
            // compact on one line.
            if (pretty) {
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, value);
            } else {
                MAPPER.writeValue(file, value);
            }
        } catch (IOException e) {
            throw new DataException(e);
        }
    }

    /**
     * Unknown properties are skipped. Empty text gives null, and so does text that cannot be read,
     * after it is logged.
     */
    public static <T> T readJson(String json, Class<T> valueType) {
        if (checkNullEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, valueType);
        } catch (IOException e) {
            logInfo("Error reading json: " + e.getMessage());
            return null;
        }
    }

    public static <T> T readJson(File file, Class<T> valueType) {
        try {
            // The file is read as UTF-8 and handed to the text overload, so an empty file also
            // gives null. A missing or unreadable file throws here and is logged, and that also
            // gives null.
            return readJson(new String(readFile(file), StandardCharsets.UTF_8), valueType);
        } catch (IOException e) {
            logInfo("Error reading " + file + ": " + e.getMessage());
            return null;
        }
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Reads the stream to its end, but the caller still owns the stream and must close it.
        return IOUtils.toByteArray(inputStream);
    }

    public static void saveAsFile(File file, byte[] data) throws IOException {
        // Creates the file or replaces whatever it held before.
        Files.write(file.toPath(), data);
    }

    /**
     * Gives the file's bytes, or an empty array when it is missing or lies outside dir.
     */
    public static byte[] getImage(File dir, String imageName) {
        try {
            // Canonical paths resolve ".." and symbolic links, so "../secret.txt" resolves to a
            // file beside dir rather than inside it.
            File base = dir.getCanonicalFile();
            File file = new File(base, imageName).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling folder such as "img2"
            // does not pass as inside "img". Folders fail isFile and also give the empty array.
            if (file.toPath().startsWith(base.toPath()) && file.isFile()) {
                return readFile(file);
            }
        } catch (IOException e) {
            logInfo("Error reading image " + imageName + ": " + e.getMessage());
        }
        return new byte[0];
    }

    public static Socket connectSocket(String ip, int port) throws IOException {
        Socket socket = new Socket();
        // Connecting gives up with an IOException after 5000 ms. The returned socket has no read
        // timeout set.
        socket.connect(new InetSocketAddress(ip, port), 5000);
        return socket;
    }

    /**
     * Each character is shifted by the key entry at its position, then the result is Base64
     * encoded; decrypt reverses it.
     */
    public static String encrypt(String value, int[] key) {
        return Base64.getEncoder().encodeToString(shift(value, key, 1).getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String value, int[] key) {
        // Decodes the Base64 back to the shifted text, then shifts each character back by the same
        // key entries. Only the key used to encrypt restores the value.
        return shift(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8), key, -1);
    }

    private static String shift(String value, int[] key, int direction) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            // The key repeats by position, so key {1, 2} turns "AAA" into "BCB". The char cast
            // wraps sums into 16 bits. An empty key makes the modulo throw ArithmeticException.
            sb.append((char) (value.charAt(i) + direction * key[i % key.length]));
        }
        return sb.toString();
    }

    public static String generateSecurityKey() {
        // 32 characters long, while the TCP key below is 16, and both lengths pass
        // isValidSecurityKey.
        return randomKey(32);
    }

    public static String generateTcpSecurityKey() {
        return randomKey(16);
    }

    public static boolean isValidSecurityKey(String key) {
        // Accepts 8 to 64 letters or digits and nothing else, so null, spaces and symbols all
        // fail.
        return key != null && key.matches("[A-Za-z0-9]{8,64}");
    }

    public static boolean isValidTcpSecurityKey(String key) {
        return isValidSecurityKey(key);
    }

    private static String randomKey(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each position independently and evenly from KEY_CHARS.
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }
}
