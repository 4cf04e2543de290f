/*
 * Gives every screen a shared base: the screen's own data-binding layout is inflated into a common
 * host layout that also holds the bottom navigation bar and its shadow. onCreate runs a fixed
 * sequence: host and child bindings, subclass view setup, click listeners, navigation visibility,
 * bar colors, the toolbar, then an optional beacon scan. onResume and onPause pair up tracker
 * registration, the badge subscription on the event bus, the ValteNorSDK foreground and background
 * calls, and a CompositeDisposable that lasts for one resume. Several behaviours branch on the
 * concrete subclass type, among them back handling, the post-login action and badge updates.
 */
package app.base

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.banner.DialogHelper
import app.banner.IntentRouter
import app.banner.PreferenceStore
import app.banner.ThemeColors
import app.beacon.BeaconConferenceScanner
import app.contract.ContextProvider
import app.contract.HostActivity
import app.data.ChatState
import app.databinding.BaseLayoutBinding
import app.di.AppComponent
import app.dialogs.PreviewDialog
import app.events.EventBus
import app.events.EventSubscriber
import app.login.LoginFragment
import app.notification.NotificationEvent
import app.tracking.EventTracker
import api.ApiError
import com.valtenor.sdk.ValteNorSDK
import com.cymevo.MyApplication
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils
import com.cymevo.roomDatabase.models.Event
import com.cymevo.roomDatabase.models.TrackUserAction
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity
import com.cymevo.ui.activities.chatIntroActivity.ChatIntroActivity
import com.cymevo.ui.activities.congressActivity.InfoActivity
import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivity
import com.cymevo.ui.activities.homeActivity.HomeActivity
import com.cymevo.ui.activities.landingHome.LandingActivity
import com.cymevo.ui.activities.landingHome.NavusLandingActivity
import com.cymevo.ui.activities.materialsActivity.MaterialsActivity
import com.cymevo.ui.activities.menuActivity.MoreActivity
import com.cymevo.ui.activities.notificationActivity.NotificationActivity
import com.cymevo.ui.activities.programActivity.ProgramActivity
import com.cymevo.ui.activities.splashActivity.SplashActivity
import com.cymevo.ui.activities.termsAppActivity.TermsAppActivity
import com.cymevo.ui.customViews.AvatarView
import com.cymevo.ui.customViews.MBottomNavigationView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import io.navus.timm2021.R
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import retrofit2.Response

abstract class BaseActivity<T : ViewDataBinding> : AppCompatActivity(), ClickListener, ContextProvider, LoginFragment.LoginListener, HostActivity {

    /**
     * Child layout binding, created in initBinding. Every lazy view lookup below reads it, so none
     * may be touched before onCreate runs.
     */
    protected lateinit var binding: T

    /**
     * Binding for base_layout, which holds the content container, the bottom navigation and the
     * shadow.
     */
    private lateinit var host: BaseLayoutBinding

    /**
     * False when the launching intent carries a back_disabled extra. Set in initToolbar and read
     * by onBackPressed.
     */
    private var backEnabled: Boolean = true

    /**
     * Created in onCreate and cleared in onDestroy.
     */
    private var createDisposables: CompositeDisposable? = null

    /**
     * Replaced on each onResume and cleared in onPause, so anything added through
     * getResumeDisposables lives only while the screen is resumed.
     */
    private var resumeDisposables: CompositeDisposable? = null

    @Inject
    lateinit var prefs: PreferenceStore

    @Inject
    lateinit var disposableNotification: EventBus

    @Inject
    lateinit var navigationHelper: IntentRouter

    @Inject
    lateinit var dialogUtil: DialogHelper

    @Inject
    lateinit var apiErrorMessageUtils: APIErrorMessageUtils

    @Inject
    lateinit var actionManager: EventTracker

    @Inject
    lateinit var valteNorFactory: BeaconConferenceScanner

    @Inject
    lateinit var colorFactory: ThemeColors

    @Inject
    lateinit var userRepository: ChatState

    /**
     * Looked up once in the child layout. A null result is cached as well, so a toolbar that
     * appears later is never found.
     */
    private val toolbarLazy: Toolbar? by lazy {
        binding.root.findViewById<Toolbar>(R.id.toolbar)
    }
    private val appBarLazy: AppBarLayout? by lazy {
        binding.root.findViewById<AppBarLayout>(R.id.appbar)
    }
    private val coordinatorLazy: CoordinatorLayout? by lazy {
        binding.root.findViewById<CoordinatorLayout>(R.id.coordinator_layout)
    }

    /**
     * Parent container that initBinding attaches the child layout to. It resolves only after the
     * host layout is set as the content view.
     */
    private val contentView: FrameLayout? by lazy {
        host.root.findViewById<FrameLayout>(R.id.base_content_container)
    }

    private val bottomNavLazy: MBottomNavigationView? by lazy {
        host.root.findViewById<MBottomNavigationView>(R.id.navigation)
    }
    private val shadowLazy: View? by lazy {
        host.root.findViewById<View>(R.id.shadow)
    }

    /**
     * These title setters run only from runnables posted to the toolbar.
     */
    private fun setSubtitleOnMain(title: String?) {
        getToolbar()?.subtitle = title
    }

    private fun setTitleOnMain(title: String?) {
        getToolbar()?.title = title
    }

    private fun setSpannedTitleOnMain(title: Spanned) {
        getToolbar()?.title = title
    }

    /**
     * Must be a data-binding layout, since DataBindingUtil.inflate creates the binding from it.
     */
    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews()
    /**
     * Runs right after initViews and before the click listeners and navigation visibility are
     * applied.
     */
    protected open fun onAfterBindings() {}
    /**
     * Read in onCreate to hide or show both the bottom navigation and its shadow.
     */
    protected abstract fun shouldHideNavigation(): Boolean

    /**
     * Uses the activity-wide findViewById, so a matching id in either the host or the child layout
     * gets the handler. Absent ids are skipped.
     */
    private fun setupClickListeners() {
        if (binding == null) return

        findViewById<View>(R.id.switch_event)?.setOnClickListener { view -> openLandingFromSwitch(view) }
        findViewById<View>(R.id.user_image)?.setOnClickListener { view -> openHomeNavigation(view) }
    }

    private fun openLandingFromSwitch(view: View) {
        startActivity(Intent(this, LandingActivity::class.java))
    }

    private fun openHomeNavigation(view: View) {
        navigationHelper.openAccount(this)
    }

    /**
     * Disables the app bar first, even on screens without a toolbar. The up arrow is then hidden
     * whenever back_disabled is present.
     */
    private fun initToolbar() {
        setContentEnabled(false)
        if (getToolbar() == null) return
        setSupportActionBar(getToolbar())
        supportActionBar?.setDisplayHomeAsUpEnabled(!intent.hasExtra("back_disabled"))
        backEnabled = !intent.hasExtra("back_disabled")
    }

    /**
     * When back is disabled, the listed tab screens switch to the home tab through the bottom
     * navigation instead of closing. If the home menu item is missing, the elvis return leaves the
     * press with no effect.
     */
    override fun onBackPressed() {
        if (backEnabled)
            super.onBackPressed()
        else {
            if ((this is ProgramActivity || this is MaterialsActivity || this is MoreActivity
                    || this is ChatHomeActivity || this is InfoActivity || this is ChatIntroActivity)
                    && getBottomNavigation() != null) {
                getBottomNavigation()?.onNavigationItemSelected(getBottomNavigation()?.getMenu()?.findItem(R.id.navigation_home) ?: return)
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * initBinding must come first, because initViews and every lazy lookup read binding or host.
     * The current room is cleared on every screen creation. A null or empty beacon token skips the
     * scan.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBinding()
        initViews()
        onAfterBindings()
        setupClickListeners()
        createDisposables = CompositeDisposable()
        applyNavigationBarColor()
        getBottomNavigation()?.visibility = if (shouldHideNavigation()) View.GONE else View.VISIBLE
        getShadowView()?.visibility = if (shouldHideNavigation()) View.GONE else View.VISIBLE
        prefs.setCurrentRoom(null)
        applyNavigationBarColor()
        initToolbar()
        if (!TextUtils.isEmpty(prefs.getSettings().getBeaconToken()))
            valteNorFactory.scanConference(this)
    }

    /**
     * Stops the scan whether or not onCreate started one.
     */
    override fun onDestroy() {
        valteNorFactory.stopScan()
        createDisposables?.clear()
        super.onDestroy()
    }

    /**
     * Reports every item as handled. The home item calls the superclass back handling directly, so
     * the back-disabled rule in onBackPressed does not apply to it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return true
    }

    /**
     * Undoes what onResume set up, and overridePendingTransition(0, 0) suppresses the leave
     * animation.
     */
    override fun onPause() {
        super.onPause()
        actionManager.unregister(this)
        ValteNorSDK.didEnterBackground()
        overridePendingTransition(0, 0)
        disposableNotification.unsubscribeAll()
        resumeDisposables?.clear()
    }

    /**
     * A fresh resumeDisposables is created before any subscription can be added to it. The
     * notification extra is processed on every resume of the same intent.
     */
    override fun onResume() {
        super.onResume()
        resumeDisposables = CompositeDisposable()
        actionManager.register(this)
        registerBadgeListener()
        ValteNorSDK.didEnterForeground()
        handleNotificationIntent()
    }

    /**
     * Restores the highlighted tab each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        syncNavigationSelection()
    }

    /**
     * The stored navigation id is marked checked; an id with no matching item changes nothing.
     */
    private fun syncNavigationSelection() {
        val target = prefs.getNavigationId()
        checkMenuItem(target)
    }

    /**
     * Splash, terms and the two landing screens keep the default bar color. All other screens get
     * the color colorFactory.primaryOr returns for colorPrimary.
     */
    private fun applyNavigationBarColor() {
        if (this is SplashActivity || this is TermsAppActivity || this is NavusLandingActivity || this is LandingActivity) return
        val color = colorFactory.primaryOr(R.color.colorPrimary)
        setNavigationBarColor2(color)
    }

    private fun setNavigationBarColor2(color: Int) {
        window.navigationBarColor = color
    }

    /**
     * The set stores ids as strings, so the int extra is converted before removal. For example,
     * extra 42 removes "42", the set is written back and the badge is redrawn.
     */
    private fun handleNotificationIntent() {
        if (!intent.hasExtra("notification_id")) return
        val id = intent.getIntExtra("notification_id", 0)
        val notifications = prefs.getNotificationSet()
        notifications.remove(id.toString())
        prefs.setNotificationSet(notifications)
        getBottomNavigation()?.setBadge()
    }

    /**
     * Refreshes the badge at once. Each NotificationEvent then refreshes it again and makes
     * MoreActivity shake its badge, until unsubscribeAll in onPause.
     */
    private fun registerBadgeListener() {
        updateBadge()
        disposableNotification.subscribe(NotificationEvent::class.java, object : EventSubscriber<NotificationEvent>() {
            override fun onEvent(count: NotificationEvent) {
                updateBadge()
                notifyMoreActivity()
            }
        })
    }

    /**
     * Manual counterparts of the tracker registration done in onResume and onPause.
     */
    fun registerActions() {
        actionManager.register(this)
    }

    fun unregisterActions() {
        actionManager.unregister(this)
    }

    /**
     * Both tracking methods delegate to the injected EventTracker.
     */
    fun trackAction(id: String, type: String) {
        actionManager.trackAction(id, type)
    }

    fun trackUserAction(trackUserAction: TrackUserAction) {
        actionManager.track(trackUserAction)
    }

    /**
     * The three dialog methods show the same message dialog with different titles.
     */
    override fun showError(text: String) {
        dialogUtil.showMessage(this, getString(R.string.error), text, null)
    }

    override fun showDialog(title: String, text: String) {
        dialogUtil.showMessage(this, title, text, null)
    }

    override fun showInfoDialog(text: String) {
        dialogUtil.showMessage(this, getString(R.string.info), text, null)
    }

    /**
     * Starts the SDK with the stored beacon token, then turns Bluetooth on if an adapter exists
     * and is off.
     */
    override fun startBeacons() {
        ValteNorSDK.startPurringWithAppToken(applicationContext, prefs.getSettings().getBeaconToken())

        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: // Device does not support Bluetooth
                return

        if (!mBluetoothAdapter.isEnabled) {
            mBluetoothAdapter.enable()
        }
    }

    override fun openUrl(url: String) {
        dialogUtil.openUrl(this, url)
    }

    /**
     * Login callback whose action depends on the screen. Chat intro activates chat, event details
     * joins the event, and More, the two landing screens and home rebind the avatar. Any other
     * screen does nothing.
     */
    override fun onSuccess() {
        if (this is ChatIntroActivity) (this as ChatIntroActivity).activateChat()
        else if (isMoreActivity()) {
            bindUserAvatar(getAvatarView())
        } else if (this is LandingActivity || this is NavusLandingActivity) {
            bindUserAvatar(getAvatarView())
        } else if (this is HomeActivity) {
            bindUserAvatar(getAvatarView())
        } else if (this is EventDetailsActivity) (this as EventDetailsActivity).joinEvent()
    }

    private fun isMoreActivity(): Boolean {
        return this is MoreActivity
    }

    /**
     * When parseError returns null, a default ApiError is passed on, so a dialog is still shown.
     */
    override fun onApiError(response: Response<*>) {
        onApiError(apiErrorMessageUtils.parseError(response) ?: ApiError())
    }

    /**
     * Open so subclasses can handle specific errors. A null message is shown as empty text.
     */
    open fun onApiError(apiError: ApiError) {
        dialogUtil.showMessage(this, getString(R.string.error), apiError.message ?: "", null)
    }

    /**
     * Logs the throwable, then shows the text parsed from it.
     */
    override fun onError(throwable: Throwable) {
        MyApplication.log("ERROR >>>", throwable.toString())
        dialogUtil.showMessage(this, getString(R.string.error), apiErrorMessageUtils.parseError(throwable), null)
    }

    private fun checkMenuItem(id: Int) {
        if (getBottomNavigation() == null) return
        getBottomNavigation()?.menu?.findItem(id)?.isChecked = true
    }

    /**
     * The More screen updates its own badge, the notification screen shows none, and every other
     * screen updates the bottom navigation badge.
     */
    open fun updateBadge() {
        if (this is MoreActivity)
            (this as MoreActivity).updateBadge()
        else {
            if (this is NotificationActivity)
                return
            else
                getBottomNavigation()?.setBadge()
        }
    }

    /**
     * Does nothing on any screen except MoreActivity.
     */
    fun notifyMoreActivity() {
        if (this is MoreActivity) (this as MoreActivity).shakeBadge()
    }

    override fun getContext(): Context {
        return this
    }

    /**
     * Posting defers the change until the toolbar's message queue runs it. Without a toolbar,
     * nothing happens.
     */
    protected open fun setTitleAsync(title: String?) {
        getToolbar()?.post { setTitleOnMain(title) }
    }

    protected fun postTitle(title: Spanned) {
        getToolbar()?.post { setSpannedTitleOnMain(title) }
    }

    fun postSubtitle(subtitle: String?) {
        getToolbar()?.post { setSubtitleOnMain(subtitle) }
    }

    /**
     * Same effect as setLayoutEnabled: only the app bar's enabled flag changes.
     */
    override fun setContentEnabled(enabled: Boolean) {
        getAppBarLayout()?.isEnabled = enabled
    }

    /**
     * Four cases: removed with poster gives poster_from_tagged, removed alone gives
     * removed_from_timeline, poster alone gives poster_tagged, and neither gives
     * added_to_timeline.
     */
    fun showAddedSnackbar(removed: Boolean, poster: Boolean, view: View) {
        val message = if (removed) {
            if (poster) R.string.poster_from_tagged else R.string.removed_from_timeline
        } else {
            if (poster) R.string.poster_tagged else R.string.added_to_timeline
        }
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Null-safe, so screens whose getAvatarView returns null are unaffected.
     */
    fun bindUserAvatar(image: AvatarView?) {
        image?.setData(userRepository.getUserName(), userRepository.getUserImage())
    }

    /**
     * The view showing the signed-in user, on screens that have one.
     */
    open fun getAvatarView(): AvatarView? = null

    /**
     * The host becomes the content view first so that contentView can find base_content_container.
     * The child is then inflated with attachToParent set to true into that container.
     */
    private fun initBinding() {
        host = DataBindingUtil.setContentView(this, R.layout.base_layout)
        host.setLifecycleOwner(this)
        binding = DataBindingUtil.inflate(LayoutInflater.from(this), getLayoutId(), contentView, true)
    }

    fun getToolbar(): Toolbar? {
        return toolbarLazy
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later, until onResume replaces
     * it.
     */
    fun disposeResumeDisposables() {
        resumeDisposables?.dispose()
    }

    /**
     * Creates the composite on demand when called before the first onResume.
     */
    fun getResumeDisposables(): CompositeDisposable {
        if (resumeDisposables == null) resumeDisposables = CompositeDisposable()
        return resumeDisposables!!
    }

    /**
     * ic_close must be a VectorDrawable, as the cast requires, because vectorToBitmap rasterises
     * it for the close button.
     */
    fun openUrlInCustomTab(url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setCloseButtonIcon(vectorToBitmap(ContextCompat.getDrawable(this, R.drawable.ic_close)
                as VectorDrawable)).setToolbarColor(ContextCompat.getColor(this, R.color.white))
        builder.build().launchUrl(this, Uri.parse(url))
    }

    /**
     * The bitmap takes the drawable's intrinsic pixel size. For example, a 24dp icon at density 3
     * becomes 72x72.
     */
    private fun vectorToBitmap(vectorDrawable: VectorDrawable): Bitmap {
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                vectorDrawable.setBounds(0, 0, width, height)
                vectorDrawable.draw(this)
            }
        }
        return bitmap
    }

    /**
     * Takes a color resource id, resolved through ContextCompat, unlike setNavigationBarColor2,
     * which takes a color value. Clearing translucent status and adding
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets statusBarColor take effect.
     */
    fun setStatusBarColor2(color: Int) {
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, color)
    }

    fun setLayoutEnabled(enabled: Boolean) {
        getAppBarLayout()?.isEnabled = enabled
    }

    /**
     * Disables pull-to-refresh and sets three spinner colors: the primary color plus darkenColor
     * results for factors 0.6 and 1.6.
     */
    fun styleRefreshLayout(refreshLayout: SwipeRefreshLayout) {
        refreshLayout.isEnabled = false
        val color = colorFactory.primaryOr(R.color.colorPrimary)
        refreshLayout.setColorSchemeColors(color, colorFactory.darkenColor(color, 0.6f),
                colorFactory.darkenColor(color, 1.6f))
    }

    /**
     * Recurses depth-first. Each nested group is enabled or disabled by its own recursive call
     * before its children are.
     */
    fun setChildrenEnabled(viewGroup: ViewGroup?, enabled: Boolean) {
        if (viewGroup == null) return
        viewGroup.isEnabled = enabled
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                setChildrenEnabled(child, enabled)
            } else {
                child.isEnabled = enabled
            }
        }
    }

    /**
     * Shown under the fragment tag preview_dialog.
     */
    fun showPreviewDialog(title: String, content: String) {
        val previewDialog = PreviewDialog.newInstance(title, content)
        previewDialog.show(supportFragmentManager, "preview_dialog")
    }

    fun getAppBarLayout(): AppBarLayout? {
        return appBarLazy
    }

    /**
     * Requires the application object to be MyApplication, or the cast throws.
     */
    fun getAppComponent(): AppComponent {
        return (applicationContext as MyApplication).getAppComponent()
    }

    fun getBottomNavigation(): MBottomNavigationView? {
        return bottomNavLazy
    }

    fun getCoordinatorLayout(): CoordinatorLayout? {
        return coordinatorLazy
    }

    /**
     * The event id is narrowed with toInt. A stored conference id of null or 0 counts as none, so
     * the reset runs only when a different conference was already chosen. A user not registered
     * for an event whose status is not open goes to its details screen. Otherwise SplashActivity
     * starts with init_data and the id: stored 5 and clicked 7 resets the state and opens splash
     * for 7.
     */
    override fun onEventClicked(event: Event) {
        val id = event.id.toInt()
        // Switching to another conference resets the cached data state
        if (this.prefs.getConferenceId() != null && this.prefs.getConferenceId() != 0 && this.prefs.getConferenceId() != id) {
            this.prefs.setAllDataDownloaded(false)
            this.prefs.setDataVersion(1)
            this.prefs.clearBanners()
            this.prefs.setLastDownloadTime("")
        }
        if (!this.userRepository.isRegisteredForEvent(id) && event.status != "open") {
            this.startActivity(Intent(this, EventDetailsActivity::class.java).putExtra("event", id))
        } else {
            val intent = Intent(this, SplashActivity::class.java).putExtra("init_data", true).putExtra("conference_id", id)
            this.startActivity(intent)
        }
    }

    private fun getShadowView(): View? {
        return shadowLazy
    }

    /**
     * Sets both system bars to black, using the same window flags as setStatusBarColor2.
     */
    fun applyStatusAndNavColors() {
        val window: Window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
    }

    companion object

}
