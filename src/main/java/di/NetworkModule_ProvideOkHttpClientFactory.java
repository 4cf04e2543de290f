package di;

import com.cymevo.retrofit.DownloadProgressInterceptor;

import helpers.AppPreferences;

/**
 * Calls module.provideOkHttpClient with app preferences and the DownloadProgressInterceptor, each
 * taken from its own provider.
 */
public final class NetworkModule_ProvideOkHttpClientFactory implements ge.a_2 {
    private final NetworkModule module;
    private final ge.a_2<AppPreferences> preferencesProvider;
    private final ge.a_2<DownloadProgressInterceptor> interceptorProvider;

    public NetworkModule_ProvideOkHttpClientFactory(NetworkModule module, ge.a_2<AppPreferences> preferencesProvider, ge.a_2<DownloadProgressInterceptor> interceptorProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.interceptorProvider = interceptorProvider;
    }

    public static NetworkModule_ProvideOkHttpClientFactory create(NetworkModule module, ge.a_2<AppPreferences> preferencesProvider, ge.a_2<DownloadProgressInterceptor> interceptorProvider) {
        return new NetworkModule_ProvideOkHttpClientFactory(module, preferencesProvider, interceptorProvider);
    }

    /**
     * Static form lets callers pass preferences and interceptor directly; the result passes
     * through kc.b_2.c.
     */
    public static rf.c0_2 provideOkHttpClient(NetworkModule module, AppPreferences preferences, DownloadProgressInterceptor interceptor) {
        return kc.b_2.c(module.provideOkHttpClient(preferences, interceptor));
    }

    @Override
    public rf.c0_2 get() {
        // Each get reads preferences before the interceptor, then calls the module again, with no
        // caching here.
        return provideOkHttpClient(module, preferencesProvider.get(), interceptorProvider.get());
    }
}
