package com.jalmetor.mask.interfaces;

/**
 * This interface should be implemented by any {@link android.app.Fragment fragments}
 * that need to consume the Back {@link android.widget.Button} before {@link android.app.Activity}
 * is allowed to.
 *
 * Any {@link android.app.Activity} that should respect this {@link BackButtonInterceptor}
 * should ensure its {@link android.app.FragmentManager} notifies the {@link BackButtonInterceptor}
 * that the Back {@link android.widget.Button} has been pressed. If a fragment wishes to
 * consume the back button, then does so and returns {@code true}. If a fragment intends
 * to pass the back button onto the next {@link BackButtonInterceptor}, it should return
 * {@code false}.
 */
public interface BackButtonInterceptor {

    /**
     * Decides whether the fragment intends to consume the back button before the activity.
     *
     * @return {@code true} if fragment will consume the back button, {@code false} if it will
     * pass the button along to the next fragment.
     */
    boolean handleBackButtonPressed();
}
