/* Stand-in for the host platform class kd.bos.message.channel.MessageChannelUtils: tells the email channel (number "email") from the other message channels. */
package kd.bos.message.channel;

import java.util.Arrays;

public final class MessageChannelUtils {
    private static final String EMAIL = "email";

    private MessageChannelUtils() {
    }

    public static boolean isEmailChannel(String channel) {
        return channel != null && EMAIL.equals(channel.trim());
    }

    /** True when a comma separated channel list (e.g. ",email,") names the email channel and nothing else. */
    public static boolean isOnlyEmailChannel(String channels) {
        String[] names = channels == null ? new String[0]
            : Arrays.stream(channels.split(",")).filter(c -> !c.trim().isEmpty()).toArray(String[]::new);
        return names.length > 0 && Arrays.stream(names).allMatch(MessageChannelUtils::isEmailChannel);
    }
}
