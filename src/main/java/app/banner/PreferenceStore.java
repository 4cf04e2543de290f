/*
 * Persists app state in one SharedPreferences file through a single Editor made in the
 * constructor, and every setter puts a value and calls apply at once. Scalars use one key each, id
 * collections are kept as string sets, and richer objects (settings, user data, banners, landing
 * pages, id lists, the room notification map) are stored as Gson JSON strings and parsed on every
 * read, with an empty or default value when the key is unset. Helpers such as subscribe, muteChat,
 * addEventId and addRoomNotification load the current value, change a copy and store it back.
 * preserveAndReset wipes the file but first snapshots the keys that must survive.
 */
package app.banner;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cymevo.MyApplication;
import com.cymevo.models.Banner;
import com.cymevo.models.ListOfIntegers;
import com.cymevo.models.OptIn;
import com.cymevo.models.PageItem;
import com.cymevo.models.Settings;
import com.cymevo.models.UserData;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.navus.timm2021.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class PreferenceStore {

    // Marker stored when no active conference has been set
    private static final Integer NO_CONFERENCE = -1234;
    /**
     * Source of every read; the editor below is taken from it once and reused for every write.
     */
    private SharedPreferences prefs;
    /**
     * Shared by all setters; because each write applies straight away, no edits wait on this
     * editor between calls.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    /**
     * Raw JSON of the settings object that getSettings parses; an unset key yields an empty
     * string.
     */
    private String getAdditionalAct() {
        return prefs.getString("additional_act", "");
    }

    private Set<String> getChatMuted() {
        return prefs.getStringSet("chat_muted", new HashSet<>());
    }

    /**
     * Room notifications are one JSON map from a room URL to notification ids. Gson returns null
     * for the empty default, which becomes an empty mutable map so callers can add to it and save
     * it back.
     */
    private Map<String, Set<Integer>> getRoomNotifications() {
        Map<String, Set<Integer>> roomNotifications = new Gson().fromJson(prefs.getString
                ("room_notifications", ""), new TypeToken<Map<String, Set<Integer>>>() {
        }.getType());
        if (roomNotifications == null) {
            roomNotifications = new HashMap<>();
        }
        return roomNotifications;
    }

    private Set<String> getSubscribedIds() {
        return prefs.getStringSet("subscribed_ids", new HashSet<>());
    }

    private Boolean getConferenceSponsored() {
        return prefs.getBoolean("conference_sponsored", false);
    }

    /**
     * Stamps wall-clock milliseconds; setRecommendations calls it only when it has ids to store.
     */
    private void markRecommendationTime() {
        editor.putLong("time_of_recommendation", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Drops every key in the file; within this class only preserveAndReset calls it.
     */
    private void clearAll() {
        editor.clear().apply();
    }

    private void setHcp(boolean hcp) {
        this.editor.putBoolean("hcp", hcp);
        this.editor.apply();
    }

    /**
     * Returns NO_CONFERENCE when nothing is stored; isEventPending and addEventId test for it
     * before using the id.
     */
    private int getActiveConference() {
        return prefs.getInt("active_conference", NO_CONFERENCE);
    }

    private Set<String> getEventIds() {
        return prefs.getStringSet("event_ids", new HashSet<>());
    }

    private void setEventIds(Set<String> eventIds) {
        editor.putStringSet("event_ids", eventIds);
        editor.apply();
    }

    /**
     * A null id leaves the stored value untouched.
     */
    private void setActiveConference(Integer id) {
        if (id == null) return;
        editor.putInt("active_conference", id);
        editor.apply();
    }

    private void setRoomNotifications(Map<String, Set<Integer>> notifications) {
        editor.putString("room_notifications", new Gson().toJson(notifications));
        editor.apply();
    }

    public void setDataVersion(int dataVersion) {
        editor.putInt("data_version", dataVersion);
        editor.apply();
    }

    public void setDeviceId(String deviceId) {
        editor.putString("device_id", deviceId);
        editor.apply();
    }

    public int getNavigationId() {
        // Falls back to the home navigation id when no selection has been stored.
        return prefs.getInt("navigation_id", R.id.navigation_home);
    }

    public void setDeviceName(String deviceName) {
        editor.putString("device_name", deviceName).apply();
    }

    public String getNextPage() {
        return prefs.getString("next_page", "");
    }

    public void setEventName(String name) {
        editor.putString("event_name", name);
        editor.apply();
    }

    public Set<String> getNotificationSet() {
        return prefs.getStringSet("notification_set", new HashSet<>());
    }

    public void setEventSelected(Boolean eventSelected) {
        editor.putBoolean("event_selected", eventSelected);
        editor.apply();
    }

    public OptIn getOptIn() {
        // Goes through getSettings, so the settings JSON is parsed again on every call and the
        // settings object itself is never null.
        return getSettings().getOptIn();
    }

    public void setFirstRun(Boolean firstRun) {
        editor.putBoolean("first_run", firstRun);
        editor.apply();
    }

    /**
     * Returns 0 until setOptInTime has stored a time.
     */
    long getOptInTime() {
        return prefs.getLong("opt_in_time", 0);
    }

    public void setForceUpdate(Boolean forceUpdate) {
        editor.putBoolean("force_update", forceUpdate);
        editor.apply();
    }

    public Integer getOrganizationId() {
        return prefs.getInt("organization_id", 0);
    }

    public void setHealthcare(boolean healthcare) {
        editor.putBoolean("Healthcare", healthcare);
        editor.apply();
    }

    public Boolean getPushServer() {
        return prefs.getBoolean("push_server", false);
    }

    public void setHealthcareAccepted(boolean healthcareAccepted) {
        editor.putBoolean("Healthcare_accepted", healthcareAccepted);
        editor.apply();
    }

    public int getNotificationUserId() {
        return prefs.getInt("notification_user_id", 0);
    }

    public void setUmbrella(Boolean umbrella) {
        editor.putBoolean("umbrella", umbrella);
        editor.apply();
    }

    /**
     * An unset key gives an empty list; otherwise the JSON is a ListOfIntegers wrapper whose ids
     * are returned. Unlike getAttended, a parse failure here is not caught.
     */
    public List<Integer> getRecommendations() {
        String json = prefs.getString("recommendations", "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(json, ListOfIntegers.class).getIds();
        }
    }

    public void setLandingSetup(List<PageItem> pageItems) {
        editor.putString("landing_setup", new Gson().toJson(pageItems));
        editor.apply();
    }

    public void setLastDownloadTime(String lastDownloadTime) {
        editor.putString("last_download_time", lastDownloadTime);
        editor.apply();
    }

    /**
     * Reads the whole stored map on each call; a room URL with no entry yields a new empty set
     * rather than null.
     */
    public Set<Integer> getRoomIds(String conferenceRoomUrl) {
        Map<String, Set<Integer>> notifications = getRoomNotifications();
        if (notifications.isEmpty()) {
            HashSet<Integer> hs = new HashSet<>();
        }
        return notifications.get(conferenceRoomUrl) == null ? new HashSet<>() :
                notifications.get(conferenceRoomUrl);
    }

    public void setAdditionalAct(String additionalAct) {
        // Null or empty text is ignored and the previous settings JSON stays; after
        // preserveAndReset an unset value therefore stays unset.
        if (TextUtils.isEmpty(additionalAct)) return;
        editor.putString("additional_act", additionalAct);
        editor.apply();
    }

    public void setChatMuted(Set<String> mutedSet) {
        editor.putStringSet("chat_muted", mutedSet);
        editor.apply();
    }

    /**
     * Returns 0 until markNewsTime has run.
     */
    public long getTimeOfNews() {
        return prefs.getLong("time_of_news", 0);
    }

    public void setNavigationId(int navigationId) {
        editor.putInt("navigation_id", navigationId);
        editor.apply();
    }

    public long getTimeOfPopupBanner() {
        return prefs.getLong("time_of_popup_banner", 0);
    }

    public void setNextPage(String nextPage) {
        editor.putString("next_page", nextPage);
        editor.apply();
    }

    /**
     * Returns 0 when never marked or after resetRecommendationTime.
     */
    public long getTimeOfRecommendation() {
        return prefs.getLong("time_of_recommendation", 0);
    }

    public void setNotificationSet(Set<String> notificationSet) {
        editor.putStringSet("notification_set", notificationSet);
        editor.apply();
    }

    public String getCookie() {
        return prefs.getString("cookie", "");
    }

    void setOptInTime(long time) {
        editor.putLong("opt_in_time", time);
        editor.apply();
    }

    /**
     * Gson yields null for the empty default, so this returns null when no banner is stored or
     * after clearBanners.
     */
    Banner getTopBanner() {
        String json = prefs.getString("Top Banner", "");
        return new Gson().fromJson(json, Banner.class);
    }

    public void setOrganizationId(Integer organizationId) {
        // A null id is stored as 0, the same value getOrganizationId returns when the key is
        // missing.
        int i = (organizationId == null) ? 0 : organizationId;
        editor.putInt("organization_id", i);
        editor.apply();
    }

    Banner getTopBannerPoster() {
        String json = prefs.getString("Top Banner Poster", "");
        return new Gson().fromJson(json, Banner.class);
    }

    public void setPushServer(Boolean pushServer) {
        editor.putBoolean("push_server", pushServer);
        editor.apply();
    }

    /**
     * An unset key gives a fresh UserData rather than null.
     */
    public UserData getUserData() {
        String json = prefs.getString("user_data", "");
        if (TextUtils.isEmpty(json)) {
            return new UserData();
        } else {
            return new Gson().fromJson(json, UserData.class);
        }
    }

    public void setNotificationUserId(int id) {
        editor.putInt("notification_user_id", id);
        editor.apply();
    }

    public String getSpeciality() {
        // Unlike most string getters here, the default is null, not an empty string.
        return prefs.getString("speciality", null);
    }

    public void setReceiveChatPush(Boolean hasChatPush) {
        editor.putBoolean("receive_chat_push", hasChatPush);
        editor.apply();
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 1);
    }

    public void setReceivePush(Boolean hasPush) {
        editor.putBoolean("receive_push", hasPush);
        editor.apply();
    }

    public String getWebsiteDomain() {
        if (TextUtils.isEmpty(getSettings().getWebsite())) return "";
        String s = getSettings().getWebsite().substring(
                getSettings().getWebsite().indexOf("//") + 2);
        if (s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        } else return s;
    }

    public void setRecommendations(List<SlotPresentation> presentations) {
        // An empty list returns early and keeps both the old ids and the old timestamp; otherwise
        // the time is marked first and the ids from MyApplication.getPresentationIds are stored as
        // a ListOfIntegers JSON wrapper.
        if (presentations.isEmpty()) return;
        markRecommendationTime();
        editor.putString("recommendations", new Gson().toJson
                (new ListOfIntegers(MyApplication.getPresentationIds(presentations))));
        editor.apply();
    }

    public Boolean getAllDataDownloaded() {
        return prefs.getBoolean("all_data_downloaded", false);
    }

    void setOptInAccepted(Boolean optInaccepted) {
        editor.putBoolean("opt_in_accepted", optInaccepted);
        editor.apply();
    }

    public void setSpeciality(String speciality) {
        editor.putString("speciality", speciality);
        editor.apply();
    }

    public void addAccessedId(Integer id) {
        // Appends without checking for duplicates and then rewrites the whole JSON: adding 5 to
        // [3, 5] stores [3, 5, 5].
        List<Integer> accessedList = getAccessed();
        accessedList.add(id);
        editor.putString("accessed", new Gson().toJson(new ListOfIntegers(accessedList)));
        editor.apply();
    }

    public Boolean getEventSelected() {
        return prefs.getBoolean("event_selected", false);
    }

    public void setTermsAccepted(boolean termsAccepted) {
        editor.putBoolean("terms_accepted", termsAccepted);
        editor.apply();
    }

    public void addRoomNotification(Integer integer, String conferenceRoomURL) {
        // Read-modify-write of the whole map: load it, create the room's set if missing, add the
        // id and write the full map back. Sets keep ids unique, so repeating a call changes
        // nothing.
        Map<String, Set<Integer>> roomNotifications = getRoomNotifications();
        Set<Integer> room = roomNotifications.get(conferenceRoomURL);
        if (room == null) room = new HashSet<>();
        room.add(integer);
        roomNotifications.put(conferenceRoomURL, room);
        setRoomNotifications(roomNotifications);
    }

    public Boolean getForceUpdate() {
        return prefs.getBoolean("force_update", false);
    }

    public void markNewsTime() {
        editor.putLong("time_of_news", System.currentTimeMillis());
        editor.apply();
    }

    public void subscribe(Integer eventId) {
        // Ids are kept as strings, and a fresh HashSet is built so the set returned by
        // getStringSet is not changed in place before it is stored.
        Set<String> set = new HashSet<>(getSubscribedIds());
        set.add(String.valueOf(eventId));
        editor.putStringSet("subscribed_ids", set);
        editor.apply();
    }

    public Boolean isChatMuted(String id) {
        return prefs.getStringSet("chat_muted", new HashSet<>()).contains(id);
    }

    public void setTimeOfPopupBanner(long time) {
        editor.putLong("time_of_popup_banner", time);
        editor.apply();
    }

    public boolean getTermsAccepted() {
        return prefs.getBoolean("terms_accepted", false);
    }

    /**
     * Reports whether the active conference is missing from the recorded event ids, and may record
     * it along the way.
     */
    public Boolean isEventPending() {
        Integer active = getActiveConference();
        // No active conference means nothing is pending.
        if (active.equals(NO_CONFERENCE)) return false;
        Set<String> conferenceIds = prefs.getStringSet("event_ids", new HashSet<>());
        // With no recorded ids the result is false and nothing is added here.
        if (conferenceIds.isEmpty()) return false;
        // When the active conference is also the current conference it is recorded through
        // addEventId, but the check below still uses the set read above. With active 7,
        // conference_id 7 and stored {3}, the call stores {3, 7} yet returns true; the next call
        // returns false.
        if (active.equals(getConferenceId())) addEventId();
        return !conferenceIds.contains(String.valueOf(active));
    }

    public Boolean getReceiveSound() {
        // Sound, push and chat push all default to on.
        return prefs.getBoolean("receive_sound", true);
    }

    public Boolean isSubscribed(Integer id) {
        // Compares against the id's string form, matching how subscribe stores it.
        return getSubscribedIds().contains(String.valueOf(id));
    }

    public void setCookie(String cookie) {
        editor.putString("cookie", cookie);
        editor.apply();
    }

    /**
     * An empty string makes getAccessed return an empty list; the return value is always 0.
     */
    public int clearAccessed() {
        editor.putString("accessed", "");
        editor.apply();
        return 0;
    }

    public Boolean getUmbrella() {
        return prefs.getBoolean("umbrella", false);
    }

    void setTopBanner(Banner banner) {
        editor.putString("Top Banner", new Gson().toJson(banner));
        editor.apply();
    }

    public void muteChat(String id) {
        // Copies the stored set before adding, as in subscribe; muting an id that is already
        // present changes nothing.
        Set<String> s = new HashSet<>(prefs.getStringSet("chat_muted", new HashSet<>()));
        s.add(id);
        editor.putStringSet("chat_muted", s);
        editor.apply();
    }

    void setTopBannerPoster(Banner posterUrl) {
        editor.putString("Top Banner Poster", new Gson().toJson(posterUrl));
        editor.apply();
    }

    /**
     * Gives an empty list for an unset key or after clearAccessed; the result is a new list each
     * call, so addAccessedId can append to it.
     */
    public List<Integer> getAccessed() {
        String json = prefs.getString("accessed", "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(json, ListOfIntegers.class).getIds();
        }
    }

    public Boolean getReceiveChatPush() {
        return prefs.getBoolean("receive_chat_push", true);
    }

    public Boolean getReceivePush() {
        return prefs.getBoolean("receive_push", true);
    }

    public void setUserData(UserData user) {
        // Stores the user JSON and mirrors its hcp flag into the Healthcare key, treating a null
        // flag as false; the apply inside setHealthcare also writes the pending user_data value.
        editor.putString("user_data", new Gson().toJson(user));
        setHealthcare(user.getHcp() != null && user.getHcp());
        editor.apply();
    }

    public void unsubscribe(Integer eventId) {
        Set<String> conferenceIds = new HashSet<>(getSubscribedIds());
        conferenceIds.remove(String.valueOf(eventId));
        editor.putStringSet("subscribed_ids", conferenceIds);
        editor.apply();
    }

    public void setVersionCode(Integer versionCode) {
        editor.putInt("version_code", versionCode);
        editor.apply();
    }

    /**
     * Same format as getRecommendations, but malformed JSON is caught and reported as an empty
     * list.
     */
    public List<Integer> getAttended() {
        String json = prefs.getString("attended", "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        } else {
            try {
                return new Gson().fromJson(json, ListOfIntegers.class).getIds();
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    public void removeRoomNotifications(String conferenceRoomURL) {
        Map<String, Set<Integer>> roomNotifications = getRoomNotifications();
        // Does nothing when no map is stored; otherwise drops one room's entry and rewrites the
        // rest.
        if (roomNotifications.isEmpty()) return;
        roomNotifications.remove(conferenceRoomURL);
        setRoomNotifications(roomNotifications);
    }

    Boolean getOptInAccepted() {
        // Defaults to accepted when nothing has been stored.
        return prefs.getBoolean("opt_in_accepted", true);
    }

    public long getBeaconTime() {
        return prefs.getLong("beacon_time", 0);
    }

    public void clearBanners() {
        // Writes empty strings rather than removing the keys; the banner getters turn these into
        // null.
        editor.putString("Top Banner", "");
        editor.putString("Bottom Banner", "");
        editor.putString("Top Banner Poster", "");
        editor.apply();
    }

    // Clears all preferences but restores the values that must survive a reset
    public void preserveAndReset() {
        // Every value is read before clearAll, because afterwards each getter would only see its
        // default. Keys not captured here, such as user_data, cookie, subscribed_ids,
        // recommendations, accessed, attended, the banners and room notifications, are lost in the
        // reset.
        Boolean conferenceSponsored = getConferenceSponsored();
        int dataVersion = getDataVersion();
        boolean termsAccepted = getTermsAccepted();
        long timeOfPopup = getTimeOfPopupBanner();
        String lastDownloadTime = getLastDownloadTime();
        String additionalAct = getAdditionalAct();
        String deviceId = getDeviceId();
        boolean pushEnabled = getReceivePush();
        boolean chatPushEnabled = getReceiveChatPush();
        boolean soundEnabled = getReceiveSound();
        boolean healthCare = getHealthcare();
        Set<String> chatMuted = getChatMuted();
        String eventName = getEventName();
        boolean umbrellaEnabled = getUmbrella();
        Set<String> eventIds = getEventIds();
        int activeConferenceId = getActiveConference();
        int navigationId = getNavigationId();
        boolean hcp = getHcp();
        List<PageItem> landingPages = getLandingPages();
        // Conference and organisation ids are read as raw ints, with 0 when unset, and written
        // back the same way.
        int conferenceId = prefs.getInt("conference_id", 0);
        int organizationId = prefs.getInt("organization_id", 0);

        // Empties the whole file in one apply; the calls below write the snapshot back key by key,
        // each with its own apply.
        clearAll();

        // Skipped when the snapshot is empty, so an unset settings value stays unset.
        setAdditionalAct(additionalAct);
        setDeviceId(deviceId);
        setLastDownloadTime(lastDownloadTime);
        setTermsAccepted(termsAccepted);
        setDataVersion(dataVersion);
        setConferenceSponsored(conferenceSponsored);
        setTimeOfPopupBanner(timeOfPopup);
        setHealthcare(healthCare);
        setReceiveChatPush(chatPushEnabled);
        setReceivePush(pushEnabled);
        setReceiveSound(soundEnabled);
        setChatMuted(chatMuted);
        setEventName(eventName);
        setUmbrella(umbrellaEnabled);
        setEventIds(eventIds);
        // The int snapshot is boxed and never null, so this always writes; NO_CONFERENCE is stored
        // explicitly when none was set, and getActiveConference returns the same value either way.
        setActiveConference(activeConferenceId);
        setHcp(hcp);
        // An empty page list is written as an empty JSON array, which getLandingPages reads back
        // as an empty list.
        setLandingSetup(landingPages);
        setConferenceId(conferenceId);
        setNavigationId(navigationId);
        setOrganizationId(organizationId);
    }

    public int getBlockPageId() {
        return prefs.getInt("block_page_id", 1);
    }

    public void resetRecommendationTime() {
        editor.putLong("time_of_recommendation", 0);
        editor.apply();
    }

    public void unmuteChat(String id) {
        // Copies the set before removing; unmuting an id that is not muted still rewrites the same
        // contents.
        Set<String> s = new HashSet<>(prefs.getStringSet("chat_muted", new HashSet<>()));
        s.remove(id);
        editor.putStringSet("chat_muted", s);
        editor.apply();
    }

    /**
     * Returns null when unset or after clearBanners, as with the other banner getters.
     */
    Banner getBottomBanner() {
        String json = prefs.getString("Bottom Banner", "");
        return new Gson().fromJson(json, Banner.class);
    }

    public void setAccessed(List<Integer> accessed) {
        // Empty input is ignored, so clearAccessed is the way to empty the stored list.
        if (accessed.isEmpty()) return;
        editor.putString("accessed", new Gson().toJson(new ListOfIntegers(accessed)));
        editor.apply();
    }

    public Boolean getHcp() {
        // Defaults to true, while the Healthcare key defaults to false.
        return prefs.getBoolean("hcp", true);
    }

    public Integer getConferenceId() {
        int i = prefs.getInt("conference_id", 0);
        // 0 marks no conference and is mapped to null here; setConferenceId maps null back to 0.
        return i == 0 ? null : i;
    }

    public void addEventId() {
        // Adds the active conference id to event_ids unless it is NO_CONFERENCE; the set is
        // copied, changed and stored as a whole, and adding an id already present changes nothing.
        Integer activeConferenceId = getActiveConference();
        if (activeConferenceId.equals(NO_CONFERENCE)) return;
        Set<String> eventIds = new HashSet<>(prefs.getStringSet("event_ids", new HashSet<>()));
        eventIds.add(String.valueOf(activeConferenceId));
        editor.putStringSet("event_ids", eventIds);
        editor.apply();
    }

    public String getCurrentRoom() {
        return prefs.getString("current_room", null);
    }

    public int getDataVersion() {
        return prefs.getInt("data_version", 1);
    }

    public String getDeviceId() {
        return prefs.getString("device_id", "");
    }

    public void setAllDataDownloaded(Boolean allDataDownloaded) {
        editor.putBoolean("all_data_downloaded", allDataDownloaded);
        editor.apply();
    }

    public String getDeviceName() {
        return prefs.getString("device_name", "Unknown");
    }

    public void setAttended(List<Block> recommendations) {
        // Empty input returns early and keeps the old list; otherwise block ids from
        // MyApplication.getBlockIds are stored as a ListOfIntegers JSON wrapper.
        if (recommendations.isEmpty()) return;
        editor.putString("attended", new Gson().toJson(new ListOfIntegers
                (MyApplication.getBlockIds(recommendations))));
        editor.apply();
    }

    public String getEventName() {
        return prefs.getString("event_name", "");
    }

    public void setBeaconTime(long time) {
        editor.putLong("beacon_time", time).apply();
    }

    public Boolean getHealthcare() {
        return prefs.getBoolean("Healthcare", false);
    }

    void setBottomBanner(Banner banner) {
        editor.putString("Bottom Banner", new Gson().toJson(banner));
        editor.apply();
    }

    public Boolean getFirstRun() {
        // Defaults to true until setFirstRun stores a value.
        return prefs.getBoolean("first_run", true);
    }

    public List<PageItem> getLandingPages() {
        List<PageItem> pageItems;
        // Gson returns null for the empty default, so an unset key gives a new empty list.
        pageItems = new Gson().fromJson(getLandingSetupJson(), new TypeToken<List<PageItem>>()
        {}.getType());
        if (pageItems == null) pageItems = new ArrayList<>();
        return pageItems;
    }

    public void setReceiveSound(Boolean soundEnabled) {
        editor.putBoolean("receive_sound", soundEnabled);
        editor.apply();
    }

    public String getLandingSetupJson() {
        return prefs.getString("landing_setup", "");
    }

    public void setConferenceId(Integer id) {
        int i = (id == null) ? 0 : id;
        editor.putInt("conference_id", i);
        editor.apply();
    }

    public String getLastDownloadTime() {
        return prefs.getString("last_download_time", "");
    }

    public void setConferenceSponsored(Boolean conferenceSponsored) {
        editor.putBoolean("conference_sponsored", conferenceSponsored);
        editor.apply();
    }

    /**
     * Settings are stored as a string under "additional_act". Any exception is passed to
     * MyApplication.logException, and a default Settings is returned so callers never get null.
     */
    public Settings getSettings() {
        Settings settings = null;
        try {
            // Gson also returns null for the empty string stored when the key is unset, so that
            // case ends in a new Settings as well.
            settings = new Gson().fromJson(getAdditionalAct(), Settings.class);
        } catch (Exception e) {
            MyApplication.logException(e);
        }
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public void setCurrentRoom(String currentRoom) {
        editor.putString("current_room", currentRoom).apply();
        editor.apply();
    }

    public Boolean getHealthcareAccepted() {
        return prefs.getBoolean("Healthcare_accepted", false);
    }

    /**
     * The signed-in user's id, or null when nobody is signed in.
     */
    public Integer getUserId() {
        // Reads through getUserData, so the stored user JSON is parsed on each call.
        int id = getUserData().getId();
        return id == 0 ? null : id;
    }

    /**
     * The presentations whose materials the user has bought.
     */
    public void setOrderedPresentationIds(List<Integer> ids) {
        // Stored as a ListOfIntegers JSON wrapper like the accessed and attended lists, but an
        // empty list is written too, unlike setAccessed.
        editor.putString("ordered_presentation_ids", new Gson().toJson(new ListOfIntegers(ids)));
        editor.apply();
    }
}
