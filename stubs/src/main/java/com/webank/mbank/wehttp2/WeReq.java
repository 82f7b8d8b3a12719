/*
 * Stand-in for the WeOkHttp request type (see WeOkHttp): one GET request and its callback.
 */
package com.webank.mbank.wehttp2;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WeReq {

    public enum ErrType {
        /** No answer: the connection failed or timed out. */
        NETWORK,
        /** The server answered with a status other than 2xx. */
        HTTP,
        /** The body is not JSON of the expected type. */
        PARSE
    }

    public interface Callback<T> {
        void onStart(WeReq req);

        void onSuccess(WeReq req, T result);

        void onFailed(WeReq req, ErrType type, int code, String msg, IOException e);

        void onFinish();
    }

    private final String url;
    private final WeOkHttp.Config config;

    WeReq(String url, WeOkHttp.Config config) {
        String host = System.getProperty("wehttp.host");
        if (host != null && !host.isEmpty()) {
            try {
                url = host + new URL(url).getFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("bad url " + url, e);
            }
        }
        this.url = url;
        this.config = config;
    }

    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Type type = resultType(callback);
        main.post(() -> callback.onStart(this));
        new Thread(() -> {
            Runnable outcome;
            int status = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(config.connectTimeoutMillis);
                connection.setReadTimeout(config.readTimeoutMillis);
                status = connection.getResponseCode();
                InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                connection.disconnect();
                if (status / 100 != 2) {
                    final int code = status;
                    outcome = () -> callback.onFailed(this, ErrType.HTTP, code, body, null);
                } else {
                    T result = JSON.parseObject(body, type);
                    if (result == null) {
                        throw new JSONException("empty body");
                    }
                    outcome = () -> callback.onSuccess(this, result);
                }
            } catch (IOException e) {
                outcome = () -> callback.onFailed(this, ErrType.NETWORK, 0, e.toString(), e);
            } catch (RuntimeException e) {
                final int code = status;
                outcome = () -> callback.onFailed(this, ErrType.PARSE, code, e.toString(), null);
            }
            final Runnable result = outcome;
            main.post(() -> {
                result.run();
                callback.onFinish();
            });
        }, "WeReq").start();
    }

    /** The T of an anonymous WeReq.Callback&lt;T&gt;, which the body is parsed into. */
    private static Type resultType(Callback<?> callback) {
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Callback.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
