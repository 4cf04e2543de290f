package com.cymevo.ui.activities.landingHome;

/**
 * The landing screen of an organization's app: the events of the signed-in user's organization.
 */
public class NavusLandingActivity extends LandingActivity {

    @Override
    protected String getEventsType() {
        return userRepository.isLoggedIn() ? "organization" : null;
    }
}
