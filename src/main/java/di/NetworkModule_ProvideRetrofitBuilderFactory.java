/*
 * Provides a Retrofit.Builder to Dagger by handing the module an OkHttpClient and a Gson drawn
 * from two providers. The module's result is checked against null before it is returned.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import com.google.gson.Gson;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitBuilderFactory implements Factory<Retrofit.Builder> {
    private final NetworkModule module;
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<Gson> gsonProvider;

    public NetworkModule_ProvideRetrofitBuilderFactory(NetworkModule module, Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
        this.module = module;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public static NetworkModule_ProvideRetrofitBuilderFactory create(NetworkModule module, Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
        return new NetworkModule_ProvideRetrofitBuilderFactory(module, clientProvider, gsonProvider);
    }

    public static Retrofit.Builder provideRetrofitBuilder(NetworkModule module, OkHttpClient client, Gson gson) {
        // Static form for callers that already hold a client and a Gson; it bypasses both
        // providers.
        return Preconditions.checkNotNullFromProvides(module.provideRetrofitBuilder(client, gson));
    }

    @Override
    public Retrofit.Builder get() {
        // The client is resolved before the Gson, and both are resolved again on each call to get.
        return provideRetrofitBuilder(module, clientProvider.get(), gsonProvider.get());
    }
}
