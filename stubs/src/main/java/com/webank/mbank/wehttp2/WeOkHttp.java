/*
 * Stand-in for the WeOkHttp client: a small working HTTP client with only the members that this
 * plug-in calls. get(url).execute(callback) sends a GET on a background thread and parses the
 * JSON body into the callback's type argument with fastjson; every callback is posted to the
 * main Looper. The system property wehttp.host (e.g. http://127.0.0.1:18080), when set, replaces
 * the scheme and host of each request URL.
 */
package com.webank.mbank.wehttp2;

public class WeOkHttp {
    private final Config config = new Config();

    public Config config() {
        return config;
    }

    public WeReq get(String url) {
        return new WeReq(url, config);
    }

    public static class Config {
        int connectTimeoutMillis = 10_000;
        int readTimeoutMillis = 10_000;

        /** Timeouts in seconds. A GET sends no body, so the write timeout has nothing to bound. */
        public Config timeout(long connect, long read, long write) {
            connectTimeoutMillis = (int) (connect * 1000);
            readTimeoutMillis = (int) (read * 1000);
            return this;
        }
    }
}
