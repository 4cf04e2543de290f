/*
 * Builder-style request body: each setter stores one field and returns the same object, so calls
 * chain, as in new UserPost().setLogin(a).setPassword(b). Fields that are never set stay null.
 * ConferenceService.checkIn sends it with only code set.
 */
package com.cymevo.models.apiPostModels;

/**
 * The body of the user calls (login, registration, profile, password, badge); each call reads the
 * fields it needs and unset fields are not sent.
 */
public class UserPost {
    private String login;
    private String password;
    private String newPassword;
    private String name;
    private String email;
    private String city;
    private String speciality;
    private String country;
    private String referralCode;
    // badge code
    private String code;

    /**
     * Returning this instead of void lets several fields be set in one expression; a later call on
     * the same field overwrites the earlier value.
     */
    public UserPost setLogin(String login) {
        this.login = login;
        return this;
    }

    public UserPost setPassword(String password) {
        this.password = password;
        return this;
    }

    public UserPost setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    public UserPost setName(String name) {
        this.name = name;
        return this;
    }

    public UserPost setEmail(String email) {
        this.email = email;
        return this;
    }

    public UserPost setCity(String city) {
        this.city = city;
        return this;
    }

    public UserPost setSpeciality(String speciality) {
        this.speciality = speciality;
        return this;
    }

    public UserPost setCountry(String country) {
        this.country = country;
        return this;
    }

    public UserPost setReferralCode(String referralCode) {
        this.referralCode = referralCode;
        return this;
    }

    public UserPost setCode(String code) {
        this.code = code;
        return this;
    }
}
