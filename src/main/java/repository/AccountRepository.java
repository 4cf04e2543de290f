package repository;

import app.banner.PreferenceStore;

public class AccountRepository {
    private final PreferenceStore preferences;

    public AccountRepository(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    public Boolean isAuthorized() {
        return preferences.getUserId() != null;
    }

    /**
     * Orders exist only where the conference sells access to its materials.
     */
    public Boolean canLoadOrders() {
        return preferences.getSettings().isTicketSaleEnabled();
    }
}
