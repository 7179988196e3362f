/*
 * Copies selected profile fields from a loosely typed map into a payload and fills the tenant id
 * and applied reset marker from the local license snapshot. It passes the payload to an optional
 * hook only when there is a phone or reset time, then stores the non-null extras through the
 * license.
 */
package com.telnelin.runtime.support;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class ProfileSyncSupport {
    private final LocalLicense license;
    private final ObjectProvider<ProfileSyncHook> hooks;

    public ProfileSyncSupport(LocalLicense license, ObjectProvider<ProfileSyncHook> hooks) {
        this.license = license;
        this.hooks = hooks;
    }

    public void apply(Map<?, ?> data) {
        if (data == null) return;
        Map<String, Object> payload = new HashMap<>();
        copy(data, payload, "contactPhone");
        copy(data, payload, "tenantName");
        copy(data, payload, "tenantId");
        copy(data, payload, "loginResetAt");
        Map<String, Object> snap = license.read();
        // An incoming tenantId wins, and the snapshot only fills it when the input had none.
        if (payload.get("tenantId") == null && snap.get("tenantId") != null) payload.put("tenantId", snap.get("tenantId"));
        payload.put("appliedLoginResetAt", snap.get("appliedLoginResetAt"));
        // A tenant name alone does not trigger the hook.
        boolean hasWork = payload.get("contactPhone") != null || payload.get("loginResetAt") != null;
        ProfileSyncHook hook = hooks.getIfAvailable();
        if (hook != null && hasWork) hook.onControlPlaneProfile(payload);
        Map<String, Object> extra = new HashMap<>();
        if (payload.get("contactPhone") != null) extra.put("contactPhone", payload.get("contactPhone"));
        if (payload.get("tenantName") != null) extra.put("tenantName", payload.get("tenantName"));
        // The incoming reset time is saved as a string under the applied key.
        if (payload.get("loginResetAt") != null) extra.put("appliedLoginResetAt", String.valueOf(payload.get("loginResetAt")));
        // storing the extras is best-effort; failures are ignored
        try { license.remember(extra); } catch (Exception ignored) {}
    }

    private static void copy(Map<?, ?> src, Map<String, Object> dest, String key) {
        Object v = src.get(key);
        // A value whose string form is blank, such as "  ", counts as missing.
        if (v != null && !String.valueOf(v).isBlank()) dest.put(key, v);
    }
}
