/*
 * Lists the calls a presenter makes to fill one block's screen: its title, time, status, detail,
 * description, category, image and map link, its presentations, and opening the presentations,
 * directions or map. SessionPresenter drives it, setting the block's own fields first and the
 * related data as each query returns.
 */
package presenters;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.models.BlockCategory;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.List;

/**
 * The screen of one block.
 */
public interface PresentationStore {

    void setTitle(String title);

    void setTitleAsync(String title);

    void setDetail(String detail);

    void setMapLink(String mapLink);

    void setDescription(String description);

    void setCategory(BlockCategory category);

    void loadImage(String url);

    void setStatus(String status, String color);

    void showPoster();

    void showHeader();

    void setTime(String time);

    void showPresentations(List<SlotPresentation> presentations);

    /**
     * SessionPresenter uses this, rather than showPresentations, when the list is read again after
     * it has already been shown.
     */
    void setSlotItems(List<SlotPresentation> presentations);

    void openPresentations(PresentationsFromList presentations);

    void showDirections(Location location);

    void openMap(Location location);
}
