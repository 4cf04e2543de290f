/*
 * Screen start and stop hooks whose defaults do nothing, so an implementer overrides only what it
 * needs.
 */
package common;

public interface ScreenListener {

    default void onStartScreen() {
    }

    default void onStopScreen() {
    }
}
