// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): SDK start-up settings.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    private final String appId;
    private final String packageName;
    private final boolean debugLog;

    PAGConfig(String appId, String packageName, boolean debugLog) {
        this.appId = appId;
        this.packageName = packageName;
        this.debugLog = debugLog;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean getDebugLog() {
        return debugLog;
    }

    public static class Builder {
        private String appId;
        private String packageName;
        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId, packageName, debugLog);
        }
    }
}
