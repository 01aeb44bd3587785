/*
 * Validated, immutable identity for a server event. It holds subject identifiers, optional
 * namespaced bindings, and group and tenant ids. Builder only collects values, and the private
 * constructor checks them all in one pass at build. At least one subject must be present: userId,
 * anonymousId, installationId, deviceId or a binding. groupId and tenantId do not count toward
 * that.
 */
package com.meltatix.server.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Canonical server-side identity envelope.
 */
public final class ServerIdentity {

    /**
     * A key is a letter followed by up to 63 letters, digits or the characters . _ : -, so 1 to 64
     * chars in all. "crm:account" passes, while "9x" fails.
     */
    private static final Pattern BINDING_KEY = Pattern.compile("^[A-Za-z][A-Za-z0-9._:-]{0,63}$");

    private final String userId;

    private final String anonymousId;

    private final String installationId;

    private final String deviceId;

    private final Map<String, String> identityBindings;

    private final String groupId;

    private final String tenantId;

    /** Creates an identity with at least one subject field. */
    public ServerIdentity(String userId, String anonymousId) {
        // Goes through the builder so the two-argument form gets the same checks; both values null
        // throws.
        this(builder().userId(userId).anonymousId(anonymousId));
    }

    private ServerIdentity(Builder builder) {
        // Null means absent. A present value must contain a non-whitespace code point and have at
        // most 256 code points. An empty string is rejected because allMatch over no code points
        // is true.
        validateIdentifier(builder.userId, "userId");
        validateIdentifier(builder.anonymousId, "anonymousId");
        validateIdentifier(builder.installationId, "installationId");
        validateIdentifier(builder.deviceId, "deviceId");
        validateIdentifier(builder.groupId, "groupId");
        validateIdentifier(builder.tenantId, "tenantId");
        Map<String, String> bindings = new LinkedHashMap<>();
        // A null map means no bindings, while a set but empty map throws, as does one with more
        // than 10 entries.
        if (builder.identityBindings != null) {
            if (builder.identityBindings.isEmpty() || builder.identityBindings.size() > 10) {
                throw new IllegalArgumentException("identityBindings must contain 1-10 entries");
            }
            for (Map.Entry<String, String> entry : builder.identityBindings.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Each entry needs a key matching BINDING_KEY and a non-blank value of at most 512
                // code points. A single bad entry rejects the whole identity.
                if (key == null || !BINDING_KEY.matcher(key).matches() || value == null
                        || value.codePoints().allMatch(cp -> Character.isWhitespace(cp) || Character.isSpaceChar(cp))
                        || value.codePointCount(0, value.length()) > 512) {
                    throw new IllegalArgumentException("identityBindings contains an invalid entry");
                }
                bindings.put(key, value);
            }
        }
        // Bindings count as a subject, so an identity with only a binding is valid.
        if (builder.userId == null && builder.anonymousId == null && builder.installationId == null
                && builder.deviceId == null && bindings.isEmpty()) {
            throw new IllegalArgumentException("a subject identity is required");
        }
        this.userId = builder.userId;
        this.anonymousId = builder.anonymousId;
        this.installationId = builder.installationId;
        this.deviceId = builder.deviceId;
        // A read-only view of a map that only this instance holds; insertion order is kept.
        this.identityBindings = Collections.unmodifiableMap(bindings);
        this.groupId = builder.groupId;
        this.tenantId = builder.tenantId;
    }

    /**
     * Lengths are counted in code points, so 256 characters outside the BMP pass even though
     * length() reports 512.
     */
    private static void validateIdentifier(String value, String name) {
        if (value != null && (value.codePoints().allMatch(cp -> Character.isWhitespace(cp) || Character.isSpaceChar(cp))
                || value.codePointCount(0, value.length()) > 256)) {
            throw new IllegalArgumentException(name + " must be 1-256 characters");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUserId() { return userId; }

    public String getAnonymousId() { return anonymousId; }

    public String getInstallationId() { return installationId; }

    public String getDeviceId() { return deviceId; }

    public Map<String, String> getIdentityBindings() { return identityBindings; }

    public String getGroupId() { return groupId; }

    public String getTenantId() { return tenantId; }

    /** Fluent builder for server identities. */
    public static final class Builder {

        /**
         * None of the builder fields are checked until build, so invalid values are accepted here
         * and fail later.
         */
        private String userId;

        private String anonymousId;

        private String installationId;

        private String deviceId;

        private Map<String, String> identityBindings;

        private String groupId;

        private String tenantId;

        private Builder() {}

        public Builder userId(String userId) { this.userId = userId; return this; }

        public Builder anonymousId(String anonymousId) { this.anonymousId = anonymousId; return this; }

        public Builder installationId(String installationId) {
            this.installationId = installationId; return this;
        }

        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }

        /** Optional namespaced identity bindings; 1-10 entries when set. */
        public Builder identityBindings(Map<String, String> identityBindings) {
            // Copied when set, so later changes to the caller's map don't affect the identity;
            // insertion order is kept.
            this.identityBindings = identityBindings == null ? null : new LinkedHashMap<>(identityBindings);
            return this;
        }

        public Builder groupId(String groupId) { this.groupId = groupId; return this; }

        public Builder tenantId(String tenantId) { this.tenantId = tenantId; return this; }

        /**
         * Throws IllegalArgumentException for any invalid field. The builder can be reused, and
         * each build checks its current values.
         */
        public ServerIdentity build() { return new ServerIdentity(this); }
    }
}
