/* Stand-in for the host platform class kd.bos.dataentity.resource.ResManager: gives a resource text; the stand-in has no translations, so it is the given text, formatted with the arguments when there are any. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
