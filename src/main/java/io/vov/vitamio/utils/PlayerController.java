/*
 * Declares showing, hiding and enabling player controls, and setting a visibility listener.
 */
package io.vov.vitamio.utils;

public interface PlayerController {

    void setVisibilityListener(PlayerControllerVisibilityListener listener);

    void setEnabled(boolean enabled);

    void show();

    void show(int timeout);

    void hide();
}
