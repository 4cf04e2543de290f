package di;

/**
 * Calls module.provideRetrofitBuilder with a client and a gson value taken from their own
 * providers.
 */
public final class NetworkModule_ProvideRetrofitBuilderFactory implements ge.a_2 {
    private final NetworkModule module;
    private final ge.a_2<rf.c0_2> clientProvider;
    private final ge.a_2<va.f_2> gsonProvider;

    public NetworkModule_ProvideRetrofitBuilderFactory(NetworkModule module, ge.a_2<rf.c0_2> clientProvider, ge.a_2<va.f_2> gsonProvider) {
        this.module = module;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public static NetworkModule_ProvideRetrofitBuilderFactory create(NetworkModule module, ge.a_2<rf.c0_2> clientProvider, ge.a_2<va.f_2> gsonProvider) {
        return new NetworkModule_ProvideRetrofitBuilderFactory(module, clientProvider, gsonProvider);
    }

    public static hg.u_2.b_2 provideRetrofitBuilder(NetworkModule module, rf.c0_2 client, va.f_2 gson) {
        return kc.b_2.c(module.provideRetrofitBuilder(client, gson));
    }

    @Override
    public hg.u_2.b_2 get() {
        // Each call reads clientProvider before gsonProvider, so a change to either provider
        // reaches the next builder.
        return provideRetrofitBuilder(module, clientProvider.get(), gsonProvider.get());
    }
}
