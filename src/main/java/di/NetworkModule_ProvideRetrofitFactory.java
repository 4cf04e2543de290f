/*
 * Supplies Retrofit instances to Dagger from a builder provider and the module. The constructor
 * and create store both without resolving anything.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

/**
 * Calls module.provideRetrofit with a builder taken from builderProvider; the result passes
 * through Preconditions.checkNotNullFromProvides before it is returned.
 */
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
    private final NetworkModule module;
    private final Provider<Retrofit.Builder> builderProvider;

    public NetworkModule_ProvideRetrofitFactory(NetworkModule module, Provider<Retrofit.Builder> builderProvider) {
        this.module = module;
        this.builderProvider = builderProvider;
    }

    public static NetworkModule_ProvideRetrofitFactory create(NetworkModule module, Provider<Retrofit.Builder> builderProvider) {
        return new NetworkModule_ProvideRetrofitFactory(module, builderProvider);
    }

    public static Retrofit provideRetrofit(NetworkModule module, Retrofit.Builder builder) {
        // Can be used without a factory instance when the caller already has a builder.
        return Preconditions.checkNotNullFromProvides(module.provideRetrofit(builder));
    }

    @Override
    public Retrofit get() {
        // Every get asks builderProvider again, so whether successive builds share one builder is
        // up to that provider.
        return provideRetrofit(module, builderProvider.get());
    }
}
