package com.valtenor.sdk;

/** The registry hands one out; no SDK code uses it yet. */
class BCSharedPreferencesManager {
}
