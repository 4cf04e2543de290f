package com.cymevo.models;

/**
 * The consent a conference asks its users for (PreferenceStore.getOptIn); nothing reads its text.
 */
public class OptIn {
}
