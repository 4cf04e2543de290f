/*
 * Computes a DiffUtil result between the list given on the previous call and the new one, then
 * keeps the new list as the baseline for the next call. The first call compares against an empty
 * list, so every item counts as inserted.
 */
package x4;

import androidx.recyclerview.widget.DiffUtil;

import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * What changed between the presentations shown last and the new ones.
 */
public class ItemDiffer {
    private List<SlotPresentation> shown = new ArrayList<>();

    public DiffUtil.DiffResult calculate(List<SlotPresentation> presentations, boolean detectMoves) {
        List<SlotPresentation> old = shown;
        // A copy is stored so that later changes to the caller's list do not alter the baseline of
        // the next diff.
        shown = new ArrayList<>(presentations);
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return presentations.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                // Identity is the presentation id. Contents count as equal whenever the favorite
                // flag matches, so a change elsewhere in an item produces no change event.
                return old.get(oldPosition).getId() == presentations.get(newPosition).getId();
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return old.get(oldPosition).isFavorite() == presentations.get(newPosition).isFavorite();
            }
        }, detectMoves);
    }
}
