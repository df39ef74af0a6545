/* Stand-in for the host platform class kd.bos.servicehelper.permission.PermissionServiceHelper: checks a user's permission item on an entity of an app; nothing is granted until the host grants it. */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionServiceHelper {
    private static final Set<String> GRANTED = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permissionItemId) {
        return GRANTED.contains(key(userId, appId, entityNumber, permissionItemId));
    }

    /** Host side: grants the user the permission item on the entity of the app. */
    public static void grant(long userId, String appId, String entityNumber, String permissionItemId) {
        GRANTED.add(key(userId, appId, entityNumber, permissionItemId));
    }

    private static String key(long userId, String appId, String entityNumber, String permissionItemId) {
        return userId + "|" + appId + "|" + entityNumber + "|" + permissionItemId;
    }
}
