// Stand-in for the Logan logging SDK's configuration (the SDK is not served here).
package com.dianping.logan;

public final class LoganConfig {
    String path;
    long maxFile;
    int day;

    public static final class Builder {
        private final LoganConfig config = new LoganConfig();

        /** The stand-in writes straight to the day files: the cache path is taken and not used. */
        public Builder setCachePath(String cachePath) { return this; }

        public Builder setPath(String path) { config.path = path; return this; }

        /** The stand-in writes plain text: the key is taken and not used. */
        public Builder setEncryptKey16(byte[] key) { return this; }

        /** The stand-in writes plain text: the IV is taken and not used. */
        public Builder setEncryptIV16(byte[] iv) { return this; }

        public Builder setMaxFile(long maxFile) { config.maxFile = maxFile; return this; }

        public Builder setDay(long day) { config.day = (int) day; return this; }

        public LoganConfig build() { return config; }
    }
}
