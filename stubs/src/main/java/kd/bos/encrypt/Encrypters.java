/* Stand-in for the host platform class kd.bos.encrypt.Encrypters: encodes secrets as "d@f*g:" followed by the Base64 of the text,
 * and decodes them again. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private static final String PREFIX = "d@f*g:";

    private Encrypters() {
    }

    public static String encode(String text) {
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text an encoded value stands for; text without the prefix is returned as it is. */
    public static String decode(String text) {
        return text.startsWith(PREFIX) ? new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8) : text;
    }
}
