// Stand-in for the configuration class of Iterable's Android SDK, which no registry here serves.
package com.iterable.iterableapi;

public class IterableConfig {
    final int logLevel;

    private IterableConfig(Builder builder) {
        logLevel = builder.logLevel;
    }

    public static class Builder {
        private int logLevel;

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public IterableConfig build() {
            return new IterableConfig(this);
        }
    }
}
