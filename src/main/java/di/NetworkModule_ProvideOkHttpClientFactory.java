/*
 * Dagger factory that builds an OkHttpClient through the module's provideOkHttpClient. It feeds
 * that method a PreferenceStore and a DownloadProgressInterceptor taken from two providers.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

import com.cymevo.retrofit.DownloadProgressInterceptor;

import app.banner.PreferenceStore;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
    private final NetworkModule module;
    /**
     * Both providers are held unresolved; nothing is read from them until get runs.
     */
    private final Provider<PreferenceStore> preferencesProvider;
    private final Provider<DownloadProgressInterceptor> interceptorProvider;

    public NetworkModule_ProvideOkHttpClientFactory(NetworkModule module, Provider<PreferenceStore> preferencesProvider, Provider<DownloadProgressInterceptor> interceptorProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.interceptorProvider = interceptorProvider;
    }

    /**
     * create and the constructor can be used in place of each other; both only store the three
     * arguments.
     */
    public static NetworkModule_ProvideOkHttpClientFactory create(NetworkModule module, Provider<PreferenceStore> preferencesProvider, Provider<DownloadProgressInterceptor> interceptorProvider) {
        return new NetworkModule_ProvideOkHttpClientFactory(module, preferencesProvider, interceptorProvider);
    }

    /**
     * Static form lets callers pass preferences and interceptor directly; the result passes
     * through Preconditions.checkNotNullFromProvides.
     */
    public static OkHttpClient provideOkHttpClient(NetworkModule module, PreferenceStore preferences, DownloadProgressInterceptor interceptor) {
        return Preconditions.checkNotNullFromProvides(module.provideOkHttpClient(preferences, interceptor));
    }

    @Override
    public OkHttpClient get() {
        // Resolves preferences first and the interceptor second on every call, then hands both to
        // the static method. Each get therefore reaches the module once, with whatever the
        // providers return at that moment.
        return provideOkHttpClient(module, preferencesProvider.get(), interceptorProvider.get());
    }
}
