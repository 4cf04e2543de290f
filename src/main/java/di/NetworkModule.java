/*
 * Builds the HTTP stack for the backend: an OkHttpClient that carries a session cookie, a
 * Retrofit.Builder with Gson and RxJava2 support, and the Retrofit bound to the base URL given to
 * the constructor. The builder is provided without a base URL, so provideRetrofit is the step that
 * applies baseUrl.
 */
package di;

import android.text.TextUtils;

import app.banner.PreferenceStore;

import com.cymevo.retrofit.DownloadProgressInterceptor;
import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend client. baseUrl comes from the setting R.string.base_url.
 */
@Module
public class NetworkModule {
    private final String baseUrl;

    public NetworkModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Provides
    public Gson provideGson() {
        return new Gson();
    }

    /**
     * Sends the stored session cookie with every request and keeps the one the backend sets.
     */
    @Provides
    public OkHttpClient provideOkHttpClient(PreferenceStore preferences, DownloadProgressInterceptor interceptor) {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // An empty or missing stored cookie sends no Cookie header.
                    if (!TextUtils.isEmpty(preferences.getCookie())) {
                        request.header("Cookie", preferences.getCookie());
                    }
                    Response response = chain.proceed(request.build());
                    String cookie = response.header("Set-Cookie");
                    // Only the name=value part is kept, e.g. "sid=abc; Path=/; HttpOnly" stores
                    // "sid=abc"; a response without Set-Cookie leaves the stored cookie as it was.
                    if (cookie != null) preferences.setCookie(cookie.split(";")[0]);
                    return response;
                })
                .addInterceptor(interceptor)
                .build();
    }

    @Provides
    public Retrofit.Builder provideRetrofitBuilder(OkHttpClient client, Gson gson) {
        return new Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    @Provides
    public Retrofit provideRetrofit(Retrofit.Builder builder) {
        return builder.baseUrl(baseUrl).build();
    }
}
