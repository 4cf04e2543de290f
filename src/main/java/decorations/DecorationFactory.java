package decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.utils.DateFormatter;

import java.util.List;

/**
 * Separates the rows of presentation lists; with byDay, a list spanning days also gets the day
 * as a header above its first presentation of each day.
 */
public class DecorationFactory {
    private final Context context;

    public DecorationFactory(Context context) {
        this.context = context;
    }

    public RecyclerView.ItemDecoration createDecoration(List<SlotPresentation> presentations, boolean byDay) {
        return byDay ? new DayHeaders(context, presentations) : new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }

    private static class DayHeaders extends DividerItemDecoration implements DateFormatter {
        private final List<SlotPresentation> presentations;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int height;

        DayHeaders(Context context, List<SlotPresentation> presentations) {
            super(context, VERTICAL);
            this.presentations = presentations;
            float density = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(14 * density);
            height = (int) (32 * density);
        }

        /**
         * The day of the row at position when it starts a day, else null.
         */
        String header(int position) {
            if (position < 0 || position >= presentations.size()) return null;
            String day = format(formatToConferenceDate(presentations.get(position).getStartsAt()), "EEEE d MMMM");
            boolean first = position == 0 || !day.equals(format(formatToConferenceDate(presentations.get(position - 1).getStartsAt()), "EEEE d MMMM"));
            return first ? day : null;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (header(parent.getChildAdapterPosition(view)) != null) outRect.top = height;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                String header = header(parent.getChildAdapterPosition(child));
                if (header != null) canvas.drawText(header, child.getLeft() + child.getPaddingLeft(), child.getTop() - height / 3f, paint);
            }
        }
    }
}
