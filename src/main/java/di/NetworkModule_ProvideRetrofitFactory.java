package di;

/**
 * Calls module.provideRetrofit with a builder taken from builderProvider; the result passes
 * through kc.b_2.c before it is returned.
 */
public final class NetworkModule_ProvideRetrofitFactory implements ge.a_2 {
    private final NetworkModule module;
    private final ge.a_2<hg.u_2.b_2> builderProvider;

    public NetworkModule_ProvideRetrofitFactory(NetworkModule module, ge.a_2<hg.u_2.b_2> builderProvider) {
        this.module = module;
        this.builderProvider = builderProvider;
    }

    public static NetworkModule_ProvideRetrofitFactory create(NetworkModule module, ge.a_2<hg.u_2.b_2> builderProvider) {
        return new NetworkModule_ProvideRetrofitFactory(module, builderProvider);
    }

    /**
     * Static form lets callers pass the builder directly, without a factory instance.
     */
    public static hg.u_2 provideRetrofit(NetworkModule module, hg.u_2.b_2 builder) {
        return kc.b_2.c(module.provideRetrofit(builder));
    }

    @Override
    public hg.u_2 get() {
        // Asks builderProvider for a builder on every call, so that provider decides whether
        // builders are shared.
        return provideRetrofit(module, builderProvider.get());
    }
}
