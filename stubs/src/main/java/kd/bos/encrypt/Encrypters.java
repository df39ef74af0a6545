/* Stand-in for the host platform class kd.bos.encrypt.Encrypters: encodes secrets as "d@f*g:" followed by the Base64 of the text,
 * and decodes them again. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private Encrypters() {
    }

    public static String encode(String text) {
        return "d@f*g:" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text an encoded value stands for; text without the prefix is returned as it is. */
    public static String decode(String text) {
        return text.startsWith("d@f*g:") ? new String(Base64.getDecoder().decode(text.substring(6)), StandardCharsets.UTF_8) : text;
    }
}
