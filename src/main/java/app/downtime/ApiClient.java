/*
 * Builds and keeps one Retrofit ApiService backed by one OkHttp client. getService goes through
 * the shared ApiClient instance, which creates the service on first use. createService configures
 * the client with interceptors, a 10 MiB disk cache and 60-second timeouts, and stores it in
 * okHttpClient so cancelRequests can reach it. It then binds a lenient Gson converter.
 * CacheControlInterceptor rewrites the response's caching headers from a value the caller puts in
 * the request's Cache-Control header.
 */
package app.downtime;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import app.device.CommonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("WeakerAccess")
public final class ApiClient {

    public final Context appContext;
    public OkHttpClient okHttpClient;
    private static final String API_URL = "https://api.example:8888";
    public static ApiClient instance;
    public ApiService apiService;

    public ApiClient(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 获取 ApiService
     *
     * @param context Context
     * @return ApiService
     */
    public static ApiService getService(Context context) {
        return getInstance(context).getOrCreateService();
    }

    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            // Only the first call creates the instance, and only that first context's application
            // context is kept; contexts passed on later calls are ignored.
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * 取消所有网络请求
     */
    public void cancelRequests() {
        // Before createService has run, this field is null and the method does nothing.
        if (okHttpClient != null) {
            okHttpClient.dispatcher().cancelAll();
        }
    }

    @NotNull
    public final ApiService createService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new CacheControlInterceptor());
        builder.addInterceptor(new DowntimeInterceptor());
        // The same interceptor also runs as a network interceptor, so a request that reaches the
        // network passes through it twice.
        builder.addNetworkInterceptor(new CacheControlInterceptor());

        int cacheSize = 10 * 1024 * 1024;
        File cacheDir = CommonUtils.getCacheSubDir(appContext, "okhttp-cache");
        builder.cache(new Cache(cacheDir, cacheSize));

        int connectTimeout = 60;
        int readTimeout = 60;
        int writeTimeout = 60;
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);

        builder.retryOnConnectionFailure(true);

        // Each createService call replaces this field, so cancelRequests reaches only calls made
        // on the latest client.
        okHttpClient = builder.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder
                .setLenient()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // When the app.api.url system property is set, it overrides the built-in base URL.
        retrofitBuilder.baseUrl(System.getProperty("app.api.url", API_URL));
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        return retrofitBuilder
                .build()
                .create(ApiService.class);
    }

    public ApiService getOrCreateService() {
        if (apiService == null) {
            apiService = createService();
        }
        return apiService;
    }

    /**
     * 缓存控制拦截器
     */
    public static class CacheControlInterceptor implements Interceptor {
        public CacheControlInterceptor() {

        }

        @NotNull
        @Override
        public Response intercept(@NotNull Chain chain) throws IOException {
            Request request = chain.request();
            // Tags socket traffic from this thread with 1 for network usage accounting.
            TrafficStats.setThreadStatsTag(1);
            Response originResponse = chain.proceed(request);
            String cacheControl = request.header("Cache-Control");
            if (TextUtils.isEmpty(cacheControl)) {
                return originResponse;
            } else {
                return originResponse.newBuilder()
                        .header("Cache-Control", "public,only-if-cached, max-age=" + cacheControl)
                        .removeHeader("Pragma")
                        .build();
            }
        }
    }
}
