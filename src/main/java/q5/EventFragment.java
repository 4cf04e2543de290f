package q5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cymevo.models.VotingEvent;

/**
 * A voting's title and what it is about; empty until the voting starts.
 */
public class EventFragment extends Fragment {
    private TextView text;
    private String shown = "";

    public void start() {
        show("");
    }

    public void showEvent(VotingEvent event, String info) {
        show(event.getTitle() + (info == null ? "" : "\n" + info));
    }

    private void show(String value) {
        shown = value;
        if (text != null) text.setText(value);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setText(shown);
        return text;
    }
}
