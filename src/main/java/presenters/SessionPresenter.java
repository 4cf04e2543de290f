/*
 * Reads a block by id on the io scheduler and, back on the main thread, fills the
 * PresentationStore with its fields, then starts separate queries for its category, its location
 * and its presentations. The loaded block, location and presentation list are kept, so later
 * clicks can open the presentations or the map and updatePresentations can read the list again.
 * Every subscription goes into one CompositeDisposable, which detach disposes before dropping the
 * view. The click handlers and updatePresentations do nothing until loadBlock's results have
 * arrived.
 */
package presenters;

import android.text.TextUtils;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.dao.LocationDao;
import com.cymevo.roomDatabase.dao.PresentationDao;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import app.banner.PreferenceStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads one block, its category, location and presentations from the database.
 */
public class SessionPresenter implements DateFormatter {
    private PresentationStore view;
    private final BlockDao blockDao;
    private final PresentationDao presentationDao;
    private final LocationDao locationDao;
    private final PreferenceStore prefs;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Block block;
    private Location location;
    /**
     * Starts empty, so onDetailsClicked does nothing until the presentations query returns; each
     * query replaces the whole list.
     */
    private List<SlotPresentation> presentations = new ArrayList<>();

    public SessionPresenter(PresentationStore view, BlockDao blockDao, PresentationDao presentationDao,
                            LocationDao locationDao, PreferenceStore prefs) {
        this.view = view;
        this.blockDao = blockDao;
        this.presentationDao = presentationDao;
        this.locationDao = locationDao;
        this.prefs = prefs;
    }

    public void loadBlock(Integer blockId) {
        disposables.add(blockDao.getById(blockId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBlock, MyApplication::logException));
    }

    private void showBlock(Block block) {
        this.block = block;
        view.setTitle(block.getTitle());
        view.setTitleAsync(block.getTitle());
        // The start date is written in full and the end with Format.TIME, joined by " - ".
        view.setTime(format(formatToConferenceDate(block.getStartsAt()), "EEEE d MMMM, HH:mm")
                + " - " + format(formatToConferenceDate(block.getEndsAt()), Format.TIME));
        // Status, detail and image are shown only when non-empty; the description is set even when
        // empty.
        if (!TextUtils.isEmpty(block.getStatus())) view.setStatus(block.getStatus(), block.getStatusColor());
        if (!TextUtils.isEmpty(block.getDetail())) view.setDetail(block.getDetail());
        view.setDescription(block.getDescription());
        if (!TextUtils.isEmpty(block.getImageUrl())) {
            view.showPoster();
            view.loadImage(block.getImageUrl());
        }
        view.showHeader();
        // The category, location and presentation queries run independently, so their results may
        // arrive in any order.
        if (block.getCategoryId() != null) {
            disposables.add(blockDao.getCategory(block.getCategoryId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(category -> view.setCategory(category), MyApplication::logException));
        }
        if (block.getLocationId() != null) {
            disposables.add(locationDao.getById(block.getLocationId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(location -> {
                        this.location = location;
                        view.setMapLink(location.getName());
                    }, MyApplication::logException));
        } else {
            // Without a location id the map link is cleared and no location query runs.
            view.setMapLink(null);
        }
        disposables.add(presentationDao.getByBlock(block.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    presentations = list;
                    view.showPresentations(list);
                }, MyApplication::logException));
    }

    /**
     * Opens the block's presentations, starting with the first.
     */
    public void onDetailsClicked() {
        if (presentations.isEmpty()) return;
        List<Integer> ids = new ArrayList<>();
        for (SlotPresentation presentation : presentations) ids.add(presentation.getId());
        // The ids keep the list's order and index 0 starts at the first; presentations 7, 3 and 9
        // give ids [7, 3, 9], opened at 7.
        view.openPresentations(new PresentationsFromList(ids, 0));
    }

    /**
     * Google Maps shows the directions; otherwise the floor plan opens.
     */
    public void onMapClicked() {
        // location is set only by the location query, so a click before it returns, or for a block
        // without a location, is ignored.
        if (location == null) return;
        if (prefs.getSettings().useGoogleMaps()) view.showDirections(location);
        else view.openMap(location);
    }

    /**
     * Presentations changed on another screen are read again.
     */
    public void updatePresentations(ArrayList<Integer> ids) {
        // block is null until loadBlock's result arrives; afterwards the block's whole list is
        // queried again and passed to setSlotItems.
        if (block == null) return;
        disposables.add(presentationDao.getByBlock(block.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    presentations = list;
                    view.setSlotItems(list);
                }, MyApplication::logException));
    }

    /**
     * Returns the presenter's own container, so subscriptions a caller adds to it are disposed by
     * detach too.
     */
    public CompositeDisposable getSelectionSource() {
        return disposables;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * After disposal, pending results are dropped, and anything later added to the container is
     * disposed at once.
     */
    public void detach() {
        disposables.dispose();
        view = null;
    }
}
