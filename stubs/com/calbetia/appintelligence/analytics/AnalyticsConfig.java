// Stand-in for the analytics library's configuration (outside code that no registry serves).
package com.calbetia.appintelligence.analytics;

public class AnalyticsConfig {
    public final String url;
    public final boolean requireAuth;

    AnalyticsConfig(String url, boolean requireAuth) {
        this.url = url;
        this.requireAuth = requireAuth;
    }

    public static class Builder {
        private String url;
        private boolean requireAuth;

        public Builder setWAnalyticsURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setRequireAuth(boolean requireAuth) {
            this.requireAuth = requireAuth;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(url, requireAuth);
        }
    }
}
