/*
 * RecyclerView adapter base that inflates one row layout and leaves filling it to bind. It keeps
 * its own copy of the items; setItems, addItems and removeAt change that copy and send the
 * matching change notice, and getItems returns the live list. Subclasses fill texts through
 * Row.setTexts and attach listeners in bind.
 */
package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.customViews.MImageView;

import java.util.ArrayList;
import java.util.List;

import io.navus.timm2021.R;

/**
 * A list of rows with a title, an optional subtitle, picture and action icon.
 */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Row> {
    protected final List<T> items;

    protected RowAdapter(List<T> items) {
        // Copying means later changes to the caller's list are not shown, and the adapter can
        // change its list even when the caller's cannot be changed.
        this.items = new ArrayList<>(items);
    }

    protected abstract void bind(Row row, T item, int position);

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        // Rows are reused, so listeners left from a previous item are cleared before bind; a
        // subclass that sets none leaves the row without tap handling.
        row.itemView.setOnClickListener(null);
        row.itemView.setOnLongClickListener(null);
        bind(row, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItems(List<T> newItems) {
        // Example: with 3 items and 2 new ones, start is 3 and positions 3 and 4 are reported as
        // inserted.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeAt(int position) {
        // The position must be in range; an out-of-range one throws before any notice is sent.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class Row extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final ImageView image;
        public final MImageView action;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            subtitle = view.findViewById(R.id.row_subtitle);
            image = view.findViewById(R.id.row_image);
            action = view.findViewById(R.id.row_action);
        }

        /**
         * An empty subtitle is hidden.
         */
        public void setTexts(CharSequence titleText, CharSequence subtitleText) {
            title.setText(titleText);
            subtitle.setText(subtitleText);
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
        }
    }
}
