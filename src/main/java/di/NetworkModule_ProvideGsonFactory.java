/*
 * Dagger factory for Gson that needs only the module: each get calls provideGson and rejects a
 * null result through checkNotNullFromProvides.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.google.gson.Gson;

public final class NetworkModule_ProvideGsonFactory implements Factory<Gson> {
    private final NetworkModule module;

    public NetworkModule_ProvideGsonFactory(NetworkModule module) {
        this.module = module;
    }

    public static NetworkModule_ProvideGsonFactory create(NetworkModule module) {
        return new NetworkModule_ProvideGsonFactory(module);
    }

    public static Gson provideGson(NetworkModule module) {
        return Preconditions.checkNotNullFromProvides(module.provideGson());
    }

    @Override
    public Gson get() {
        // No provider is involved, so every get goes straight to the module.
        return provideGson(module);
    }
}
