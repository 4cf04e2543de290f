package com.cymevo.ui.activities.landingHome;

/**
 * The landing screen under the name the banners and navigation also check for.
 */
public class NavusLandingActivity extends LandingActivity {
}
