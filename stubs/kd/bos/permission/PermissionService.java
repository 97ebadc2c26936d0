// Plain stand-in for the platform's permission service: admin org ids granted per app, entity and permission item.
package kd.bos.permission;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionService {

    private static final Map<String, Set<Long>> GRANTED_ADMIN_ORGS = new ConcurrentHashMap<>();

    public static void grantAdminOrg(String appId, String entityNumber, String permItemId, long adminOrgId) {
        GRANTED_ADMIN_ORGS.computeIfAbsent(key(appId, entityNumber, permItemId), key -> ConcurrentHashMap.newKeySet()).add(adminOrgId);
    }

    public static Set<Long> getAdminOrgIds(String appId, String entityNumber, String permItemId) {
        return new HashSet<>(GRANTED_ADMIN_ORGS.getOrDefault(key(appId, entityNumber, permItemId), Set.of()));
    }

    private static String key(String appId, String entityNumber, String permItemId) {
        return appId + "/" + entityNumber + "/" + permItemId;
    }
}
