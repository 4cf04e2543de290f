package sponsorlist;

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
 * The sponsors of all groups in group order, each row with its group's name.
 */
public class SponsorsAdapter extends RowAdapter<Sponsor> {
    private final SponsorView view;

    public SponsorsAdapter(List<SponsoredGroup> groups, SponsorView view) {
        super(flatten(groups));
        this.view = view;
    }

    private static List<Sponsor> flatten(List<SponsoredGroup> groups) {
        List<Sponsor> sponsors = new ArrayList<>();
        for (SponsoredGroup group : groups) sponsors.addAll(group.getSponsors());
        return sponsors;
    }

    @Override
    protected void bind(Row row, Sponsor sponsor, int position) {
        row.setTexts(sponsor.getName(), sponsor.getGroupName());
        row.image.setVisibility(View.VISIBLE);
        row.image.setTransitionName(row.itemView.getContext().getString(R.string.transition_logo));
        GlideAccessor.glideFor(row.itemView.getContext()).load(sponsor.getLogoUrl())
                .placeholder(R.drawable.ic_exhibitors).into(row.image);
        row.itemView.setOnClickListener(v -> view.openSponsorDetails(sponsor, row.image));
    }
}
