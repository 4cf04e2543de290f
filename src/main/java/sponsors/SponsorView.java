/*
 * Defines the callbacks a sponsor list screen provides: loading state, groups or empty state, and
 * opening one sponsor together with its logo view.
 */
package sponsors;

import android.widget.ImageView;

import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.roomDatabase.pojo.SponsoredGroup;

import java.util.List;

public interface SponsorView {

    void showEmptyState();

    void openSponsorDetails(Sponsor sponsor, ImageView logo);

    void showSponsors(List<SponsoredGroup> groups);

    void setLoading(boolean loading);
}
