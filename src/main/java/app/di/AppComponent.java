/*
 * Builds every shared dependency once, in the constructor, as a provider: objects the application
 * already owns, the Gson, OkHttp and Retrofit chain, one service per backend interface, then
 * helpers and presenters that draw on them. Providers wrapped in DoubleCheck give one instance for
 * the component's life. Plain lambdas build a new object on each get, notably the event bus,
 * permission dialogs, download notifier and room-id resolver. Screen methods return a chain of
 * lambdas, module then instance, so nothing is resolved until inject runs, and every one but the
 * login fragment's starts with injectBaseActivity. The accessors at the end hand the same
 * singletons to code that is not injected.
 */
package app.di;

import com.cymevo.MyApplication;
import com.cymevo.retrofit.DownloadProgressInterceptor;
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.BannerService;
import com.cymevo.retrofit.apiServices.ChatService;
import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.retrofit.apiServices.FileRemoteService;
import com.cymevo.retrofit.apiServices.NoteService;
import com.cymevo.retrofit.apiServices.TimelineService;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.retrofit.apiServices.VotingService;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.dao.ChatUserDao;
import com.cymevo.roomDatabase.dao.CountryDao;
import com.cymevo.ui.activities.PresentationListActivity;
import com.cymevo.ui.activities.aboutActivity.AboutActivity;
import com.cymevo.ui.activities.aboutActivity.AboutActivityMembersInjector;
import com.cymevo.ui.activities.badgeActivity.BadgeActivity;
import com.cymevo.ui.activities.badgeActivity.BadgeActivityMembersInjector;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivityMembersInjector;
import com.cymevo.ui.activities.chatActivity.ChatActivity;
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity;
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivityInjector;
import com.cymevo.ui.activities.chatIntroActivity.ChatIntroActivity;
import com.cymevo.ui.activities.congressActivity.InfoActivity;
import com.cymevo.ui.activities.delegateDetailsActivity.DelegateDetailsActivity;
import com.cymevo.ui.activities.delegatesListActivity.DelegatesActivity;
import com.cymevo.ui.activities.delegatesListActivity.DelegatesActivityInjector;
import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivity;
import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivityInjector;
import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivity;
import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivityInjector;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.googleMap.MapsActivityInjector;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivityInjector;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.materialsActivity.MaterialsActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivityMembersInjector;
import com.cymevo.ui.activities.myEventsActivity.MyEventsActivity;
import com.cymevo.ui.activities.myEventsActivity.MyEventsActivityMembersInjector;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivity;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivityMembersInjector;
import com.cymevo.ui.activities.newsActivity.NewsActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.cymevo.ui.activities.notesActivity.NotesActivity;
import com.cymevo.ui.activities.notesActivity.NotesActivityMembersInjector;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;
import com.cymevo.ui.activities.notificationActivity.NotificationActivityMembersInjector;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.activities.profileActivity.AccountActivity;
import com.cymevo.ui.activities.profileActivity.AccountActivity_MembersInjector;
import com.cymevo.ui.activities.programActivity.ProgramActivity;
import com.cymevo.ui.activities.scannerActivity.ScannerActivity;
import com.cymevo.ui.activities.speakerActivity.SpeakerActivity;
import com.cymevo.ui.activities.splashActivity.SplashActivity;
import com.cymevo.ui.activities.splashActivity.SplashActivityMembersInjector;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationActivity;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationMembersInjector;
import com.cymevo.ui.activities.termsAppActivity.TermsAppActivity;
import com.cymevo.ui.activities.votingActivity.VotingActivity;
import com.cymevo.ui.activities.votingLandingActivity.VotingLandingActivity;
import com.google.gson.Gson;

import app.banner.ActionRouter;
import app.banner.BannerController;
import app.banner.BannerControllerFactory;
import app.banner.DialogHelper;
import app.banner.DownloadProgressNotifier;
import app.banner.ImageLoader;
import app.banner.IntentRouter;
import app.banner.MaterialFileManager;
import app.banner.MaterialFileManagerFactory;
import app.banner.PermissionDialogs;
import app.banner.PreferenceStore;
import app.banner.ProvidedPresenterFactory;
import app.banner.ThemeColors;
import app.banner.TimelinePresenter;
import app.banner.TimelinePresenterFactory;
import app.base.BaseActivity;
import app.beacon.BeaconConferenceScanner;
import app.beacon.BeaconConferenceScannerFactory;
import app.data.ChatState;
import app.events.EventBus;
import app.login.LoginFragment;
import app.login.LoginFragmentInjector;
import app.tracking.EventTracker;
import app.ui.materials.MaterialsPresenterImpl;
import dagger.internal.DoubleCheck;
import account.AccountPresenter;
import di.AccountModule;
import di.BadgeModule;
import di.BlockDetailsModule;
import di.DatabaseModule;
import di.DatabaseModule_ProvideBlockDaoFactory;
import di.DatabaseModule_ProvideChatUserDaoFactory;
import di.DatabaseModule_ProvideCountryDaoFactory;
import di.NetworkModule_ProvideGsonFactory;
import di.NetworkModule_ProvideOkHttpClientFactory;
import di.NetworkModule_ProvideRetrofitBuilderFactory;
import di.NetworkModule_ProvideRetrofitFactory;
import di.NetworkModule;
import io.navus.timm2021.R;
import javax.inject.Provider;
import modules.ChatHomeModule;
import modules.ChatIntroModule;
import modules.DelegatesModule;
import modules.EventDetailsModule;
import modules.MyNotesModule;
import modules.NotesPresenterModule;
import modules.NotificationPresenterModule;
import modules.SplashActivityModule;
import modules.SponsorInformationModule;
import modules.SponsorModule;
import presenters.PresentationStore;
import repository.AccountRepository;
import repository.BlockRepository;
import repository.MaterialRepository;
import repository.NewsRepository;
import repository.OrderRepository;
import repository.SpeakerRepository;
import repository.SponsorRepository;
import retrofit2.Retrofit;
import rooms.RoomIdResolver;
import t2.DaoModule;

/**
 * The app's dependency graph, written the way Dagger generates a component: providers built from
 * the modules' factories, one instance of what the app shares (MyApplication keeps the database,
 * preferences and event bus), and a subcomponent per screen whose inject fills
 * BaseActivity's fields, then the screen's own through its members-injector.
 * A new screen gets a subcomponent method here (or an inject overload when it needs no module).
 */
public class AppComponent {

    /**
     * The last link of every screen chain: one inject call fills one instance's fields from the
     * providers as they stand at that moment.
     */
    public interface Injector<T> {
        void inject(T instance);
    }

    /**
     * Factory, ModuleFactory, ModuleBuilder, Plus, Builder and LazyBuilder differ only in method
     * name and in whether a module is passed; each yields an Injector, so a caller must use the
     * shape its screen's method returns.
     */
    public interface Factory<T> {
        Injector<T> create();
    }

    /**
     * The module given here is captured by the returned injector, and its provide methods run
     * again on every inject call, not once at create.
     */
    public interface ModuleFactory<M, T> {
        Injector<T> create(M module);
    }

    public interface ModuleBuilder<M, T> {
        Injector<T> module(M module);
    }

    public interface Plus<M, T> {
        Injector<T> plus(M module);
    }

    public interface Builder<T> {
        Injector<T> build();
    }

    public interface LazyBuilder<T> {
        Injector<T> builder();
    }

    /**
     * Read only by the material file manager factory.
     */
    private final Provider<MyApplication> applicationProvider;
    private final Provider<Database> databaseProvider;
    private final Provider<PreferenceStore> preferenceStoreProvider;
    /**
     * Unscoped: two get calls return two distinct bus objects, which matters wherever a screen and
     * its helpers must share one.
     */
    private final Provider<EventBus> eventBusProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<Retrofit> retrofitProvider;
    /**
     * These DAO providers are not wrapped in DoubleCheck here, so each get goes back through the
     * module with the current database.
     */
    private final Provider<BlockDao> blockDaoProvider;
    private final Provider<ChatUserDao> chatUserDaoProvider;
    private final Provider<CountryDao> countryDaoProvider;
    /**
     * One Retrofit-backed service per backend interface, each cached after its first creation.
     */
    private final Provider<BannerService> bannerServiceProvider;
    private final Provider<TimelineService> timelineServiceProvider;
    private final Provider<ConferenceService> conferenceServiceProvider;
    private final Provider<UserService> userServiceProvider;
    private final Provider<ChatService> chatServiceProvider;
    private final Provider<NoteService> noteServiceProvider;
    private final Provider<VotingService> votingServiceProvider;
    private final Provider<FileRemoteService> fileRemoteServiceProvider;
    private final Provider<APIErrorMessageUtils> apiErrorMessageUtilsProvider;
    private final Provider<DialogHelper> dialogHelperProvider;
    private final Provider<ChatState> chatStateProvider;
    private final Provider<EventTracker> eventTrackerProvider;
    private final Provider<ThemeColors> themeColorsProvider;
    private final Provider<IntentRouter> intentRouterProvider;
    private final Provider<BeaconConferenceScanner> beaconConferenceScannerProvider;
    private final Provider<ActionRouter> actionRouterProvider;
    private final Provider<BannerController> bannerControllerProvider;
    private final Provider<TimelinePresenter> timelinePresenterProvider;
    private final Provider<MaterialFileManager> materialFileManagerProvider;
    private final Provider<PermissionDialogs> permissionDialogsProvider;
    private final Provider<DownloadProgressNotifier> downloadProgressNotifierProvider;
    private final Provider<RoomIdResolver> roomIdResolverProvider;

    /**
     * Each blank final field must be assigned before any later line passes it to a factory or
     * reads it inside a lambda, or the class will not compile, so the assignments follow the
     * dependency order.
     */
    public AppComponent(MyApplication application) {
        // The first three providers delegate to the application on every get, so they return
        // whatever the application holds when called.
        applicationProvider = () -> application;
        databaseProvider = application::getDatabase;
        preferenceStoreProvider = application::getPreferenceStore;
        // each holder its own bus, whose unsubscribeAll ends its subscriptions only
        eventBusProvider = () -> new EventBus(application.getEventBus());
        DatabaseModule databaseModule = new DatabaseModule();
        // The base URL string is read from resources once, when the component is built.
        NetworkModule networkModule = new NetworkModule(application.getString(R.string.base_url));
        // One Gson serves both the Retrofit builder and APIErrorMessageUtils, so both share one
        // configuration.
        gsonProvider = DoubleCheck.provider(NetworkModule_ProvideGsonFactory.create(networkModule));
        // Only the outer Retrofit provider is memoized. The builder and OkHttp client factories
        // are reached through it, with the preference store provider and the interceptor's
        // constructor passed down, so they are resolved when Retrofit is first needed.
        retrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(networkModule,
                NetworkModule_ProvideRetrofitBuilderFactory.create(networkModule,
                        NetworkModule_ProvideOkHttpClientFactory.create(networkModule, preferenceStoreProvider,
                                DownloadProgressInterceptor::new), gsonProvider)));
        blockDaoProvider = DatabaseModule_ProvideBlockDaoFactory.create(databaseModule, databaseProvider);
        chatUserDaoProvider = DatabaseModule_ProvideChatUserDaoFactory.create(databaseModule, databaseProvider);
        countryDaoProvider = DatabaseModule_ProvideCountryDaoFactory.create(databaseModule, databaseProvider);
        // Example: the first conferenceService() call creates the Retrofit instance, and with it
        // the client and Gson, then the service; later calls and the other services reuse that
        // Retrofit.
        bannerServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(BannerService.class));
        timelineServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(TimelineService.class));
        conferenceServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(ConferenceService.class));
        userServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(UserService.class));
        chatServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(ChatService.class));
        noteServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(NoteService.class));
        votingServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(VotingService.class));
        fileRemoteServiceProvider = DoubleCheck.provider(() -> retrofitProvider.get().create(FileRemoteService.class));
        apiErrorMessageUtilsProvider = DoubleCheck.provider(() -> new APIErrorMessageUtils(gsonProvider.get()));
        // DialogHelper needs nothing from the graph, so one no-argument instance serves every
        // screen and the login fragment.
        dialogHelperProvider = DoubleCheck.provider(DialogHelper::new);
        // ChatState reads the preference store on every call, so this single shared instance
        // reflects later sign-ins and sign-outs without being rebuilt.
        chatStateProvider = DoubleCheck.provider(() -> new ChatState(preferenceStoreProvider.get()));
        // The tracker is given the database's user-action DAO and the conference service. It is
        // then shared by the beacon, action-router, banner and timeline factories and by every
        // screen's actionManager field.
        eventTrackerProvider = DoubleCheck.provider(() -> new EventTracker(databaseProvider.get().trackUserActionDao(),
                conferenceServiceProvider.get()));
        themeColorsProvider = DoubleCheck.provider(() -> new ThemeColors(preferenceStoreProvider.get(), application));
        // The repositories are created inside the memoized lambda, so they are built once and
        // reached only through this IntentRouter, unlike the fresh ones made for each
        // MaterialsActivity.
        intentRouterProvider = DoubleCheck.provider(() -> new IntentRouter(
                new MaterialRepository(databaseProvider.get().presentationDao(), databaseProvider.get().materialDao()),
                preferenceStoreProvider.get(), new SpeakerRepository(databaseProvider.get().speakerDao()),
                new BlockRepository(blockDaoProvider.get()), new NewsRepository(databaseProvider.get().newsDao()),
                new SponsorRepository(databaseProvider.get().sponsorDao()), dialogHelperProvider.get(), chatStateProvider.get()));
        // The factory is handed providers, not instances, leaving it to decide when each is
        // resolved.
        beaconConferenceScannerProvider = BeaconConferenceScannerFactory.create(timelineServiceProvider,
                preferenceStoreProvider, eventTrackerProvider);
        // Banners open their links outside any block screen, so they have no presentation store.
        Provider<PresentationStore> noStore = () -> null;
        // The banner controller below receives this action router's provider, so banner links are
        // routed through it.
        actionRouterProvider = ProvidedPresenterFactory.create(timelineServiceProvider, preferenceStoreProvider,
                eventTrackerProvider, noStore, chatStateProvider);
        bannerControllerProvider = BannerControllerFactory.create(preferenceStoreProvider, eventTrackerProvider,
                bannerServiceProvider, actionRouterProvider);
        // The timeline DAO is wrapped in its own lambda so it is fetched from the database each
        // time the factory asks, not fixed here.
        timelinePresenterProvider = TimelinePresenterFactory.create(preferenceStoreProvider,
                () -> databaseProvider.get().timelineDao(), eventTrackerProvider, timelineServiceProvider);
        materialFileManagerProvider = MaterialFileManagerFactory.create(applicationProvider, fileRemoteServiceProvider,
                chatStateProvider);
        // This, the download notifier and the room-id resolver are plain lambdas, so each get
        // builds a new object and two screens never share one.
        permissionDialogsProvider = () -> new PermissionDialogs(dialogHelperProvider.get());
        downloadProgressNotifierProvider = () -> new DownloadProgressNotifier(application);
        // The resolver reads chatUserDaoProvider, which is itself not memoized here.
        roomIdResolverProvider = () -> new RoomIdResolver(preferenceStoreProvider.get(), chatUserDaoProvider.get());
    }

    /**
     * BaseActivity's fields, which every screen has.
     */
    private void injectBaseActivity(BaseActivity<?> instance) {
        // Every field except disposableNotification gets what a memoized provider or the
        // application returns, so screens share them; disposableNotification gets a bus of its
        // own.
        instance.prefs = preferenceStoreProvider.get();
        instance.disposableNotification = eventBusProvider.get();
        instance.navigationHelper = intentRouterProvider.get();
        instance.dialogUtil = dialogHelperProvider.get();
        instance.apiErrorMessageUtils = apiErrorMessageUtilsProvider.get();
        instance.actionManager = eventTrackerProvider.get();
        // valteNorFactory receives the beacon conference scanner from its factory.
        instance.valteNorFactory = beaconConferenceScannerProvider.get();
        instance.colorFactory = themeColorsProvider.get();
        instance.userRepository = chatStateProvider.get();
    }

    /**
     * The splash presenter gets yet another new bus, distinct from the one just put in
     * disposableNotification.
     */
    public ModuleFactory<SplashActivityModule, SplashActivity> splashComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            SplashActivityMembersInjector.injectPresenter(instance, module.providePresenter(preferenceStoreProvider.get(), eventBusProvider.get()));
            SplashActivityMembersInjector.injectDialogFactory(instance, permissionDialogsProvider.get());
            SplashActivityMembersInjector.injectDownloadNotifier(instance, downloadProgressNotifierProvider.get());
        };
    }

    /**
     * The IntentRouter singleton is injected under many roles across screens: here as map
     * navigator, and elsewhere as map helper, permission helper, router, dialogs, navigator,
     * notification handler and location navigator. In every case it is the same instance as
     * navigationHelper.
     */
    public Factory<AboutActivity> aboutComponentFactory() {
        return () -> instance -> {
            injectBaseActivity(instance);
            AboutActivityMembersInjector.setBannerLoader(instance, bannerControllerProvider.get());
            AboutActivityMembersInjector.setMapNavigator(instance, intentRouterProvider.get());
        };
    }

    /**
     * The badge, account and login presenters are built from the same three arguments: user
     * service, preference store and error-message utils.
     */
    public ModuleFactory<BadgeModule, BadgeActivity> badgeComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            BadgeActivityMembersInjector.setPresenter(instance, module.providePresenter(userServiceProvider.get(),
                    preferenceStoreProvider.get(), apiErrorMessageUtilsProvider.get()));
            BadgeActivityMembersInjector.setBannerLoader(instance, bannerControllerProvider.get());
        };
    }

    /**
     * provideDecorationFactory takes nothing from the graph, so only the module decides what it
     * returns.
     */
    public ModuleFactory<BlockDetailsModule, BlockDetailsActivity> blockDetailsComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            BlockDetailsActivityMembersInjector.setBannerLoader(instance, bannerControllerProvider.get());
            BlockDetailsActivityMembersInjector.setMapHelper(instance, intentRouterProvider.get());
            BlockDetailsActivityMembersInjector.setPresenter(instance, module.providePresenter(databaseProvider.get(), preferenceStoreProvider.get()));
            BlockDetailsActivityMembersInjector.setDecorationFactory(instance, module.provideDecorationFactory());
            BlockDetailsActivityMembersInjector.setPresentationHelper(instance, timelinePresenterProvider.get());
        };
    }

    /**
     * ImageLoader is constructed directly, so each chat home screen gets its own.
     */
    public ModuleBuilder<ChatHomeModule, ChatHomeActivity> chatHome() {
        return module -> instance -> {
            injectBaseActivity(instance);
            ChatHomeActivityInjector.injectRoomIdResolver(instance, roomIdResolverProvider.get());
            ChatHomeActivityInjector.injectPresenter(instance, module.providePresenter(chatServiceProvider.get(), chatUserDaoProvider.get()));
            ChatHomeActivityInjector.injectImageLoader(instance, new ImageLoader());
        };
    }

    /**
     * These fields are assigned directly instead of through an injector class, so they must stay
     * public for this package to reach them.
     */
    public ModuleBuilder<ChatIntroModule, ChatIntroActivity> chatIntro() {
        return module -> instance -> {
            injectBaseActivity(instance);
            instance.presenter = module.providePresenter(chatServiceProvider.get(), userServiceProvider.get(), preferenceStoreProvider.get());
            instance.permissionHelper = intentRouterProvider.get();
            instance.resourceColors = themeColorsProvider.get();
            instance.chatState = chatStateProvider.get();
        };
    }

    /**
     * The method reference fits Injector<InfoActivity> only because InfoActivity is a BaseActivity
     * subtype; screens like this get the base fields and nothing else.
     */
    public Builder<InfoActivity> infoComponent() {
        return () -> this::injectBaseActivity;
    }

    public Builder<DelegateDetailsActivity> delegateDetailsBuilder() {
        return () -> this::injectBaseActivity;
    }

    /**
     * The delegates presenter gets only the database.
     */
    public Plus<DelegatesModule, DelegatesActivity> delegatesComponent() {
        return module -> instance -> {
            injectBaseActivity(instance);
            DelegatesActivityInjector.injectPresenter(instance, module.providePresenter(databaseProvider.get()));
        };
    }

    public Plus<EventDetailsModule, EventDetailsActivity> eventDetailsComponent() {
        return module -> instance -> {
            injectBaseActivity(instance);
            EventDetailsActivityInjector.injectRouter(instance, intentRouterProvider.get());
            EventDetailsActivityInjector.injectPresenter(instance, module.providePresenter(conferenceServiceProvider.get(),
                    chatStateProvider.get(), preferenceStoreProvider.get()));
        };
    }

    public Plus<SponsorModule, SponsorActivity> sponsorComponent() {
        return module -> instance -> {
            injectBaseActivity(instance);
            SponsorActivityInjector.injectAnalytics(instance, bannerControllerProvider.get());
            SponsorActivityInjector.injectPresenter(instance, module.providePresenter(databaseProvider.get()));
        };
    }

    public LazyBuilder<MapsActivity> mapsComponent() {
        return () -> instance -> {
            injectBaseActivity(instance);
            MapsActivityInjector.injectBannerAdManager(instance, bannerControllerProvider.get());
        };
    }

    public ModuleBuilder<DaoModule, HomeActivity> homeComponent() {
        return module -> instance -> {
            injectBaseActivity(instance);
            HomeActivityInjector.injectAdManager(instance, bannerControllerProvider.get());
            // the data manager's subscriptions end with the screen's on pause
            EventBus eventBus = eventBusProvider.get();
            // The same bus object goes to the screen here and to the data manager below. A second
            // eventBusProvider.get() would return a different bus, and it differs from the
            // disposableNotification bus set just above.
            HomeActivityInjector.injectEventBus(instance, eventBus);
            HomeActivityInjector.injectDialogs(instance, intentRouterProvider.get());
            HomeActivityInjector.injectDataManager(instance, module.provideDataManager(preferenceStoreProvider.get(),
                    conferenceServiceProvider.get(), databaseProvider.get(), eventBus));
            HomeActivityInjector.injectRecommendationsAdapter(instance, module.provideItemDiffer());
            HomeActivityInjector.injectNavigator(instance, timelinePresenterProvider.get());
        };
    }

    public Factory<MoreActivity> moreComponentFactory() {
        return () -> instance -> {
            injectBaseActivity(instance);
            MoreActivityMembersInjector.injectResources(instance, themeColorsProvider.get());
            MoreActivityMembersInjector.injectNavigator(instance, intentRouterProvider.get());
            MoreActivityMembersInjector.injectSession(instance, chatStateProvider.get());
        };
    }

    /**
     * modules.ActionRouter is written in full because app.banner.ActionRouter is imported under
     * the same simple name.
     */
    public ModuleFactory<modules.ActionRouter, MyEventsActivity> myEventsComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            MyEventsActivityMembersInjector.injectPresenter(instance, module.providePresenter(conferenceServiceProvider.get()));
        };
    }

    /**
     * The landing screen uses the same module type as My events, and its presenter field is
     * assigned directly.
     */
    public ModuleFactory<modules.ActionRouter, LandingActivity> landingComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            instance.presenter = module.providePresenter(conferenceServiceProvider.get());
        };
    }

    /**
     * Notes and My notes presenters take the same note service and database, from different module
     * types.
     */
    public ModuleFactory<MyNotesModule, MyNotesActivity> myNotesComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            MyNotesActivityMembersInjector.injectPresenter(instance, module.providePresenter(noteServiceProvider.get(), databaseProvider.get()));
        };
    }

    public Factory<NewsDetailsActivity> newsDetailsComponentFactory() {
        return () -> this::injectBaseActivity;
    }

    public ModuleFactory<NotesPresenterModule, NotesActivity> notesComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            NotesActivityMembersInjector.injectPresenter(instance, module.providePresenter(noteServiceProvider.get(), databaseProvider.get()));
        };
    }

    /**
     * The notification screen's bus is another new one, separate from its disposableNotification.
     */
    public ModuleFactory<NotificationPresenterModule, NotificationActivity> notificationComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            NotificationActivityMembersInjector.injectEventBus(instance, eventBusProvider.get());
            NotificationActivityMembersInjector.injectNotificationHandler(instance, intentRouterProvider.get());
            NotificationActivityMembersInjector.injectPresenter(instance, module.providePresenter(conferenceServiceProvider.get(),
                    preferenceStoreProvider.get()));
        };
    }

    /**
     * providePresenter runs again on each inject; accountPresenter below calls the same module
     * method with the same arguments.
     */
    public ModuleFactory<AccountModule, AccountActivity> accountComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            AccountActivity_MembersInjector.injectSessionHelper(instance, roomIdResolverProvider.get());
            AccountActivity_MembersInjector.injectNavigator(instance, themeColorsProvider.get());
            // Besides presentation details, this is the only screen given the material file
            // manager, built from the application, file service and chat state.
            AccountActivity_MembersInjector.injectCoordinator(instance, materialFileManagerProvider.get());
            AccountActivity_MembersInjector.injectRouter(instance, permissionDialogsProvider.get());
            AccountActivity_MembersInjector.injectAccountPresenter(instance, module.providePresenter(userServiceProvider.get(),
                    preferenceStoreProvider.get(), apiErrorMessageUtilsProvider.get()));
            AccountActivity_MembersInjector.injectUserSession(instance, chatStateProvider.get());
        };
    }

    /**
     * The presenter of the account screen's dialogs, which report to the screen.
     */
    public AccountPresenter accountPresenter(AccountModule module) {
        // Callers supply the module, so whether the dialogs share the screen's presenter depends
        // on what that module returns.
        return module.providePresenter(userServiceProvider.get(), preferenceStoreProvider.get(), apiErrorMessageUtilsProvider.get());
    }

    public ModuleFactory<SponsorInformationModule, SponsorInformationActivity> sponsorInformationComponentFactory() {
        return module -> instance -> {
            injectBaseActivity(instance);
            SponsorInformationMembersInjector.injectPresenter(instance, module.providePresenter(conferenceServiceProvider.get(),
                    databaseProvider.get(), preferenceStoreProvider.get()));
            SponsorInformationMembersInjector.injectLocationNavigator(instance, intentRouterProvider.get());
            SponsorInformationMembersInjector.injectPermissionDialogFactory(instance, permissionDialogsProvider.get());
        };
    }

    /**
     * LoginFragment is not a BaseActivity, so only these three fields are set; its registration
     * config is the preference store itself.
     */
    public ModuleFactory<LoginModule, LoginFragment> loginComponentFactory() {
        return module -> instance -> {
            LoginFragmentInjector.injectDialogHelper(instance, dialogHelperProvider.get());
            LoginFragmentInjector.injectRegistrationConfig(instance, preferenceStoreProvider.get());
            LoginFragmentInjector.injectPresenter(instance, module.providePresenter(userServiceProvider.get(),
                    preferenceStoreProvider.get(), apiErrorMessageUtilsProvider.get()));
        };
    }

    /**
     * Java picks among these inject overloads by the argument's compile-time type, so a caller
     * holding only a BaseActivity reference matches none of them.
     */
    public void inject(TermsAppActivity instance) {
        injectBaseActivity(instance);
    }

    public void inject(ScannerActivity instance) {
        injectBaseActivity(instance);
    }

    /**
     * The chat screen gets the chat service singleton as a plain field after the base fields.
     */
    public void inject(ChatActivity instance) {
        injectBaseActivity(instance);
        instance.chatService = chatServiceProvider.get();
    }

    /**
     * The wildcard lets one overload accept any parameterization of PresentationListActivity.
     */
    public void inject(PresentationListActivity<?> instance) {
        injectBaseActivity(instance);
        instance.database = databaseProvider.get();
        instance.timelinePresenter = timelinePresenterProvider.get();
    }

    public void inject(NewsActivity instance) {
        injectBaseActivity(instance);
        instance.database = databaseProvider.get();
    }

    public void inject(PresentationDetailsActivity instance) {
        injectBaseActivity(instance);
        instance.database = databaseProvider.get();
        instance.timelinePresenter = timelinePresenterProvider.get();
        // Besides the account screen, this is the only one given the material file manager.
        instance.fileManager = materialFileManagerProvider.get();
    }

    public void inject(SpeakerActivity instance) {
        injectBaseActivity(instance);
        instance.database = databaseProvider.get();
    }

    public void inject(ProgramActivity instance) {
        injectBaseActivity(instance);
        instance.database = databaseProvider.get();
        instance.timelinePresenter = timelinePresenterProvider.get();
    }

    public void inject(MaterialsActivity instance) {
        injectBaseActivity(instance);
        // The database is fetched once so both DAOs come from the same object.
        Database database = databaseProvider.get();
        // The repositories are new for each injection, and the presenter receives the activity
        // itself as its first argument.
        instance.presenter = new MaterialsPresenterImpl(instance,
                new MaterialRepository(database.presentationDao(), database.materialDao()), preferenceStoreProvider.get(),
                new BlockRepository(blockDaoProvider.get()), new OrderRepository(userServiceProvider.get()),
                new AccountRepository(preferenceStoreProvider.get()));
    }

    /**
     * Voting and voting landing screens both take the voting service singleton as a field.
     */
    public void inject(VotingActivity instance) {
        injectBaseActivity(instance);
        instance.votingService = votingServiceProvider.get();
    }

    public void inject(VotingLandingActivity instance) {
        injectBaseActivity(instance);
        instance.votingService = votingServiceProvider.get();
    }

    /**
     * The accessors below return the same instances the screens receive, for code that is not
     * injected; preferenceStore asks the application each time.
     */
    public PreferenceStore preferenceStore() {
        return preferenceStoreProvider.get();
    }

    /**
     * The backend client, talking to the backend that the setting R.string.base_url names.
     */
    public Retrofit retrofit() {
        return retrofitProvider.get();
    }

    public ConferenceService conferenceService() {
        return conferenceServiceProvider.get();
    }

    public CountryDao countryDao() {
        // countryDao goes through the unmemoized DAO provider, so each call asks the module again.
        return countryDaoProvider.get();
    }

    public ChatService chatService() {
        return chatServiceProvider.get();
    }

    public VotingService votingService() {
        return votingServiceProvider.get();
    }

    public APIErrorMessageUtils errorMessages() {
        return apiErrorMessageUtilsProvider.get();
    }

    public IntentRouter intentRouter() {
        // The same IntentRouter that every screen gets as navigationHelper.
        return intentRouterProvider.get();
    }
}
