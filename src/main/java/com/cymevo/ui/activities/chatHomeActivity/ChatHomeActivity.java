/*
 * Shows the user's chat rooms and lets them open a room, start a chat from a contacts overlay,
 * delete a room from a long-press menu and toggle their own visibility. onResume registers a
 * ConnectivityReceiver. Each connected event builds the adapter once and asks the presenter for
 * the profile. The onProfileLoaded view callback updates the visibility switch and requests rooms,
 * and onRoomsLoaded fills the list. onPause pauses the presenter, closes the contacts overlay and
 * unregisters the receiver, so every resume starts a fresh connectivity cycle.
 */
package com.cymevo.ui.activities.chatHomeActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.banner.ConnectivityReceiver;
import app.banner.HtmlFormatter;
import app.banner.ImageLoader;
import app.base.BaseActivity;

import com.cymevo.models.ChatRoom;
import com.cymevo.roomDatabase.models.ChatUser;
import com.cymevo.ui.activities.chatActivity.ChatActivity;
import com.cymevo.ui.customViews.MFloatingActionButton;
import com.cymevo.ui.customViews.MProgressBar;
import com.cymevo.ui.customViews.MSwitch;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.utils.DateFormatter;

import contacts.AvailableContactsFragment;

import com.stfalcon.chatkit.commons.models.IDialog;

import io.navus.timm2021.R;

import java.util.Date;
import java.util.List;

import chathome.ChatHomePresenter;
import chathome.ChatHomeView;

import rooms.RoomIdResolver;

import modules.ChatHomeModule;

import adapters.DialogsAdapter;

import bindings.ChatHomeBinding;

public class ChatHomeActivity extends BaseActivity<ChatHomeBinding> implements AvailableContactsFragment.ContactsListener, ChatHomeView, DateFormatter.Formatter, com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogClickListener, com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogViewLongClickListener, ConnectivityReceiver.ConnectivityListener {
    /**
     * Obtained in onResume and released in onPause; it is null before the first resume, which is
     * why onPause checks it.
     */
    private ConnectivityReceiver chatSession;
    /**
     * Created lazily by setupAdapter on the first connected event and reused afterwards; setFilter
     * and showRooms dereference it directly.
     */
    private DialogsAdapter dialogsAdapter;
    /**
     * These three fields are package-private so ChatHomeActivityInjector can assign them.
     */
    RoomIdResolver roomIdResolver;
    ChatHomePresenter presenter;
    ImageLoader imageLoader;

    private MSwitch visibleSwitch;
    private TextView visibleLabel;

    private DialogsList dialogsList;
    private TextView emptyView;
    private MFloatingActionButton newChatButton;
    private MProgressBar progressBar;
    private TextView offlineView;

    /**
     * The list area has three states: progress, empty or list. Each show* method makes one of
     * these views visible and hides the other two.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        dialogsList.setVisibility(View.GONE);
    }

    /**
     * Adds the contacts fragment over the content with a back-stack entry, so hideContactsIfShown
     * or the back key can pop it. The button and switch are hidden while it is shown.
     */
    private void openContacts(View v) {
        newChatButton.hide();
        visibleSwitch.setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_out_bottom, R.anim.slide_out_bottom)
                .add(R.id.content, new AvailableContactsFragment(), "AVAILABLE")
                .addToBackStack(null)
                .commit();
        setTitleAsync(getString(R.string.chat_contacts));
    }

    private void onVisibleToggled(CompoundButton buttonView, boolean isChecked) {
        // showVisible calls setChecked, which also fires this listener. Only a change made while
        // the user is pressing the switch reaches the presenter, so loading the profile does not
        // send the value straight back.
        if (!visibleSwitch.isPressed()) return;
        presenter.setVisible(visibleSwitch.isChecked());
    }

    /**
     * Only the delete item does anything. The method returns false in every case.
     */
    private boolean onRoomMenuItemClicked(IDialog room, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            presenter.deleteRoom(room.getId());
        }

        return false;
    }

    /**
     * This class puts only the contacts fragment on the back stack, so a count above zero means
     * the overlay is open. Popping it restores the title, the new-chat button, an empty subtitle
     * and the switch. Returning true tells callers the back action was consumed.
     */
    private boolean hideContactsIfShown() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setChatTitle();
            newChatButton.show();
            postSubtitle(null);
            setLayoutEnabled(true);
            visibleSwitch.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void showDialogsList() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        dialogsList.setVisibility(View.VISIBLE);
    }

    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        dialogsList.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        // The guard keeps a single adapter and its listeners across repeated connected events.
        if (dialogsAdapter != null) return;
        dialogsAdapter = new DialogsAdapter(imageLoader);
        dialogsAdapter.setDatesFormatter(this);
        dialogsList.setAdapter(dialogsAdapter);

        dialogsAdapter.setOnDialogClickListener(this);
        dialogsAdapter.setOnDialogViewLongClickListener(this);

        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(
                        getContext(), R.anim.layout_animation_fall_down);

        dialogsList.setLayoutAnimation(controller);
    }

    /**
     * room_member is 0 when an existing room is opened and the other user's id for a direct chat
     * started from contacts.
     */
    private void openChat(String roomId, String name, Boolean isRoomGroup, int room_member) {
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("room_id", roomId)
                .putExtra("room_name", name)
                .putExtra("is_room_group", isRoomGroup)
                .putExtra("room_member", room_member)
        );
    }

    @Override
    public void setFilter(String filter) {
        dialogsAdapter.filter(filter);
    }

    @Override
    public String format(Date date) {
        // Worked cases: a null date gives an empty string; today gives the TIME template;
        // yesterday gives the localized word; an earlier date this year gives "d MMM", for example
        // "5 Mar"; an older date gives the day-month-year template.
        if (date == null) return "";
        if (DateFormatter.isToday(date)) {
            return DateFormatter.format(date, DateFormatter.Template.TIME);
        } else if (DateFormatter.isYesterday(date)) {
            return getString(R.string.yesterday);
        } else if (DateFormatter.isCurrentYear(date)) {
            return DateFormatter.format(date, "d MMM");
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    @Override
    public void showSubtitle(String subtitle) {
        postSubtitle(subtitle);
    }

    @Override
    public void onProfileLoaded(ChatUser user) {
        // The visibility flag is a Boolean and showVisible unboxes it. Rooms are requested only
        // after the profile arrives.
        showVisible(user.getVisible());
        presenter.loadRooms();
    }

    @Override
    public void showVisible(Boolean visible) {
        // The label is shown only while the user is not visible.
        visibleLabel.setVisibility(visible ? View.GONE : View.VISIBLE);
        visibleSwitch.setChecked(visible);
        visibleSwitch.setVisibility(View.VISIBLE);
    }

    public void openRoom(ChatRoom room) {
        // Any room type other than "one_to_one" is treated as a group.
        openChat(room.getId(), room.getName(), !room.getType().equals("one_to_one"), 0);
    }

    void setChatTitle() {
        postTitle(HtmlFormatter.fromHtml(getString(R.string.chat)));
    }

    @Override
    public void onConnectivityChanged(Boolean isConnected) {
        // The offline banner and a disabled switch mark a lost connection. Returning early keeps
        // whatever list is already displayed.
        offlineView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        visibleSwitch.setEnabled(isConnected);
        if (!isConnected) return;
        setupAdapter();
        presenter.loadProfile();
    }

    public void showRooms(List<ChatRoom> rooms) {
        // An empty result only switches to the empty view and leaves the adapter's previous items
        // in place. A non-empty result is sorted after setItems so the newest conversations come
        // first.
        if (rooms.isEmpty()) {
            showEmptyState();
        } else {
            dialogsAdapter.setItems(rooms);
            showDialogsList();
            dialogsAdapter.sortByLastMessageDate();
        }
    }

    @Override
    public void openUserChat(ChatUser user) {
        // The room id for a direct chat is derived from the other user's id rather than taken from
        // an existing room.
        openChat(roomIdResolver.getRoomId(user.getUserId()), user.getName(), false, user.getUserId());
    }

    @Override
    public void onBackPressed() {
        // Back first closes the contacts overlay, and only then leaves the activity.
        if (hideContactsIfShown()) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress view stays until rooms arrive after a connected event.
        showProgress();
        setLayoutEnabled(true);
        setChatTitle();
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow runs the same path as the back key. False is returned either way.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
        // The overlay is closed on pause so that resuming shows the room list with its controls
        // restored.
        hideContactsIfShown();
        if (chatSession == null) return;
        chatSession.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is fetched and registered on every resume, and onPause unregisters it.
        chatSession = ConnectivityReceiver.getInstance(this);
        chatSession.register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_home;
    }

    @Override
    public void onAfterBindings() {
        visibleSwitch = binding.visibleSwitch;
        visibleLabel = binding.visibleLabel;

        dialogsList = binding.content.dialogsList;
        emptyView = binding.content.emptyView;
        newChatButton = binding.newChatButton;
        progressBar = binding.content.progressBar;
        offlineView = binding.offlineView;

        // Click and toggle handlers are attached once the bound views are cached in the fields
        // above.
        newChatButton.setOnClickListener(this::openContacts);
        visibleSwitch.setOnCheckedChangeListener(this::onVisibleToggled);
    }

    @Override
    protected void initViews() {
        getAppComponent().chatHome()
                .module(new ChatHomeModule(this))
                .inject(this);
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onRoomsLoaded(List<ChatRoom> rooms) {
        showRooms(rooms);
        // The new-chat button is shown again once rooms have loaded.
        newChatButton.show();
    }

    @Override
    public void onDialogClick(IDialog dialog) {
        // The adapter is filled only with ChatRoom items from showRooms, which makes this cast
        // hold.
        openRoom((ChatRoom) dialog);
    }

    @Override
    public void onDialogViewLongClick(View v, IDialog dialog) {
        // The popup is anchored to the long-pressed row, and its click handler keeps the room that
        // was pressed.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(item -> onRoomMenuItemClicked(dialog, item));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.chat_menu, popup.getMenu());
        popup.show();
    }
}
