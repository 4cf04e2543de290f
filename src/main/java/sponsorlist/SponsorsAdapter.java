/*
 * Flattens sponsored groups into one row list for a RowAdapter and binds each row according to its
 * item type. A String item is a group header, and a Sponsor item is a tappable entry with its
 * logo. A tap goes to the SponsorView together with the row's image.
 */
package sponsorlist;

import android.graphics.Typeface;
import android.view.View;

import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.roomDatabase.pojo.SponsoredGroup;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import app.banner.GlideAccessor;
import io.navus.timm2021.R;
import sponsors.SponsorView;

/**
 * The sponsors group by group, each group under a header row with its name.
 */
public class SponsorsAdapter extends RowAdapter<Object> {
    private final SponsorView view;

    public SponsorsAdapter(List<SponsoredGroup> groups, SponsorView view) {
        super(rows(groups));
        this.view = view;
    }

    /**
     * Each group adds its name, then its sponsors. Group A with two sponsors and group B with one
     * sponsor give five rows: header A, two sponsors, header B, one sponsor. A group with no
     * sponsors still adds its header.
     */
    private static List<Object> rows(List<SponsoredGroup> groups) {
        List<Object> rows = new ArrayList<>();
        for (SponsoredGroup group : groups) {
            rows.add(group.getName());
            rows.addAll(group.getSponsors());
        }
        return rows;
    }

    @Override
    protected void bind(Row row, Object item, int position) {
        // Rows are recycled, so the typeface and image visibility are set for both kinds, and a
        // header clears any click listener an earlier sponsor left.
        boolean header = item instanceof String;
        row.title.setTypeface(header ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        row.image.setVisibility(header ? View.GONE : View.VISIBLE);
        if (header) {
            row.setTexts((String) item, null);
            row.itemView.setOnClickListener(null);
            return;
        }
        Sponsor sponsor = (Sponsor) item;
        row.setTexts(sponsor.getName(), sponsor.getBooth());
        // Every sponsor logo gets the same transition name from resources; this same image is
        // passed on when the row is tapped.
        row.image.setTransitionName(row.itemView.getContext().getString(R.string.transition_logo));
        GlideAccessor.glideFor(row.itemView.getContext()).load(sponsor.getLogoUrl())
                .placeholder(R.drawable.ic_exhibitors).into(row.image);
        row.itemView.setOnClickListener(v -> view.openSponsorDetails(sponsor, row.image));
    }
}
