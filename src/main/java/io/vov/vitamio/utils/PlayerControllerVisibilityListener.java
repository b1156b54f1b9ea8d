/*
 * Callback receiving a boolean that reports the controls' new visibility.
 */
package io.vov.vitamio.utils;

public interface PlayerControllerVisibilityListener {

	public void onControlsVisibilityChange(boolean visible);
}
