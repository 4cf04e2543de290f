package di;

/**
 * Takes no providers; every value comes only from module.provideGson.
 */
public final class NetworkModule_ProvideGsonFactory implements ge.a_2 {
    private final NetworkModule module;

    public NetworkModule_ProvideGsonFactory(NetworkModule module) {
        this.module = module;
    }

    public static NetworkModule_ProvideGsonFactory create(NetworkModule module) {
        return new NetworkModule_ProvideGsonFactory(module);
    }

    public static va.f_2 provideGson(NetworkModule module) {
        return kc.b_2.c(module.provideGson());
    }

    @Override
    public va.f_2 get() {
        // Calls the module again on each get, with no caching here.
        return provideGson(module);
    }
}
