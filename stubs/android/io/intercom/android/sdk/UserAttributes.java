// Stand-in for the Intercom SDK's UserAttributes: the custom attributes the app sets on a user.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public final class UserAttributes {
    private final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public Map<String, Object> getCustomAttributes() { return customAttributes; }

    /**
     * Only custom attributes can be set here; Intercom's real builder also has withEmail and
     * withName.
     */
    public static final class Builder {
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() { return new UserAttributes(customAttributes); }
    }
}
