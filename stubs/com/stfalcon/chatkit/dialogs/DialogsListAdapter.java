/*
 * Stand-in for ChatKit (not served): binds dialogs into plain rows (photo, name, last message,
 * date, unread count) and reports clicks and long clicks to the listeners.
 */
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {
    protected List<DIALOG> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private DateFormatter.Formatter datesFormatter;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogViewLongClickListener<DIALOG> onDialogViewLongClickListener;

    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** Newest last message first; dialogs without a message go last. */
    public void sortByLastMessageDate() {
        Collections.sort(items, (d1, d2) -> {
            Date date1 = lastDate(d1), date2 = lastDate(d2);
            if (date1 == null || date2 == null) return date1 == date2 ? 0 : date1 == null ? 1 : -1;
            return date2.compareTo(date1);
        });
        notifyDataSetChanged();
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        this.onDialogClickListener = listener;
    }

    public void setOnDialogViewLongClickListener(OnDialogViewLongClickListener<DIALOG> listener) {
        this.onDialogViewLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        DIALOG dialog = items.get(position);
        IMessage last = dialog.getLastMessage();
        Date date = lastDate(dialog);
        holder.name.setText(dialog.getDialogName());
        holder.lastMessage.setText(last == null ? null : last.getText());
        // With no dates formatter set, this stub leaves the date empty, unlike ChatKit, which then
        // formats the last message date with the HH:mm time template.
        holder.date.setText(date == null || datesFormatter == null ? null : datesFormatter.format(date));
        holder.unread.setText(String.valueOf(dialog.getUnreadCount()));
        holder.unread.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        if (imageLoader != null) imageLoader.loadImage(holder.photo, dialog.getDialogPhoto(), null);
        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onDialogViewLongClickListener == null) return false;
            onDialogViewLongClickListener.onDialogViewLongClick(v, dialog);
            return true;
        });
    }

    private static Date lastDate(IDialog dialog) {
        IMessage last = dialog.getLastMessage();
        return last == null ? null : last.getCreatedAt();
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogViewLongClickListener<DIALOG extends IDialog> {
        void onDialogViewLongClick(View view, DIALOG dialog);
    }

    /** One row: photo, then name over last message, then date over unread count. */
    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView lastMessage;
        final TextView date;
        final TextView unread;

        /**
         * Rows are built in code with fixed sizes and no styling, unlike ChatKit, which inflates a
         * row layout and applies the list's style attributes.
         */
        DialogViewHolder(Context context) {
            super(new LinearLayout(context));
            int pad = dp(context, 12);
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(photo, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
            LinearLayout texts = column(context, Gravity.START);
            name = text(texts, 16);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            lastMessage = text(texts, 14);
            LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            weight.setMarginStart(pad);
            row.addView(texts, weight);
            LinearLayout side = column(context, Gravity.END);
            date = text(side, 12);
            unread = text(side, 12);
            unread.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(side);
        }

        private static LinearLayout column(Context context, int gravity) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(gravity);
            return column;
        }

        private static TextView text(LinearLayout parent, int sp) {
            TextView view = new TextView(parent.getContext());
            view.setTextSize(sp);
            view.setSingleLine();
            parent.addView(view);
            return view;
        }

        private static int dp(Context context, int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
