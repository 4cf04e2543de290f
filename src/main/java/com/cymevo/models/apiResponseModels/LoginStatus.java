package com.cymevo.models.apiResponseModels;

/**
 * Whether a login (e-mail) already has an account, so the login screen asks for a password or
 * for registration.
 */
public class LoginStatus {
    private boolean exists;

    public boolean exists() {
        return exists;
    }
}
