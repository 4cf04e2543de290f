/*
 * Defines what the sponsor detail screen offers: show methods for each sponsor field, link and map
 * navigation, check-in progress and result, and error display. It extends ContextProvider so that
 * a context is available to start the dialer.
 */
package sponsorInformation;

import com.cymevo.roomDatabase.models.Location;

import app.contract.ContextProvider;

public interface SponsorInformationView extends ContextProvider {

    void showTitle(String title);

    void loadLogo(String logo);

    void showSubtitle(String subtitle, String color);

    void showAddress(String address);

    void showDescription(String description);

    void showPhone(String phone);

    void showWebsite(String website);

    void showEmail(String email);

    void showTwitter(String twitter);

    void showInstagram(String instagram);

    void openWebsite(String url);

    void showMapButton();

    void onLocationSelected(Location location);

    void openMapScreen(Location location, String exhibitor, String booth);

    void closeScreen();

    void showCheckInProgress(Boolean visible);

    void showCheckInSuccess();

    void updateCheckInState();

    void onError(Throwable throwable);
}
