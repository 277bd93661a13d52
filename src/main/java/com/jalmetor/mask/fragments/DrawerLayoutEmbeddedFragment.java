package com.jalmetor.mask.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Forwards drawer and content operations to the host activity, which must implement
 * DrawerLayoutEmbededFragmentDelegate. Every forwarding method needs the fragment to be attached,
 * since mDelegate is set only in onAttach.
 */
public class DrawerLayoutEmbeddedFragment extends BaseFragment {

    private DrawerLayoutEmbededFragmentDelegate mDelegate;


//------------------------------------------------------------
//-- Lifecycle
//------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        // On platforms where the framework calls onAttach(Context), that overload also calls this
        // one with the host activity. The cast can therefore run twice, with the same host each
        // time.
        super.onAttach(activity);
        try {
            mDelegate = (DrawerLayoutEmbededFragmentDelegate) activity;
        } catch (ClassCastException ex) {
            // Rethrown with the host's name so a host that does not implement the delegate fails
            // at attach time.
            throw new ClassCastException(activity + " must implement DrawerLayoutEmbededFragmentDelegate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Covers hosts attached through the Context overload; the rules are the same as for
            // the Activity overload.
            mDelegate = (DrawerLayoutEmbededFragmentDelegate) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement DrawerLayoutEmbededFragmentDelegate");
        }
    }

    /**
     * Empty hook; subclasses override it to react when the drawer container closes.
     */
    public void onDrawerContainerClosed() {
        // do nothing... only implemented by subclasses that are interested
    }

    public void onDrawerContainerOpened() {
        // do nothing... only implemented by subclasses that are interested
    }

    public void onDrawerStateRestored() {
        // do nothing... only implemented by subclasses that are interested
    }


//------------------------------------------------------------
//-- Drawer Interaction
//------------------------------------------------------------

    public boolean openDrawer(int gravity) {
        // Returns the delegate's answer as is: true if the drawer was opened.
        return mDelegate.openDrawer(gravity);
    }

    public boolean closeDrawer(int gravity) {
        // Returns the delegate's answer as is: true if the drawer was open.
        return mDelegate.closeDrawer(gravity);
    }

    public void toggleDrawer(int gravity) {
        mDelegate.toggleDrawer(gravity);
    }


//------------------------------------------------------------
//-- Fragment Interaction
//------------------------------------------------------------

    public void replaceMainContent(Fragment fragment) {
        mDelegate.replaceMainContent(fragment);
    }

    public void addFragmentToDrawer(int gravity, Fragment fragment) {
        mDelegate.addFragmentToDrawer(gravity, fragment);
    }

    public void removeFragmentFromDrawer(int gravity, Fragment fragment, boolean existing) {
        // The third argument is passed as the delegate's animated flag.
        mDelegate.removeFragmentFromDrawer(gravity, fragment, existing);
    }

    public void updateLeftDrawerInteraction(boolean enabled) {
        mDelegate.updateLeftDrawerInteraction(enabled);
    }

    public boolean isLeftDrawerInteractionEnabled() {
        return mDelegate.isLeftDrawerInteractionEnabled();
    }

    public Fragment getDrawerFragment(int gravity) {
        return mDelegate.getDrawerFragment(gravity);
    }

    /**
     * Implemented by the host activity that owns the drawer layout. Gravity arguments are
     * Gravity.START or Gravity.END.
     */
    public interface DrawerLayoutEmbededFragmentDelegate {

        /**
         * Add a fragment to a drawer.
         *
         * @param gravity  Gravity.START or Gravity.END
         * @param fragment the fragment to add.
         */
        void addFragmentToDrawer(int gravity, Fragment fragment);

        /**
         * Close an open drawer.
         *
         * @param gravity Gravity.START or Gravity.END
         * @return true if the drawer was open.
         */
        boolean closeDrawer(int gravity);

        /**
         * Retrieve the fragment in a drawer.
         *
         * @param gravity Gravity.START or Gravity.END
         * @return the fragment in the drawer located in gravity.
         */
        Fragment getDrawerFragment(int gravity);

        /**
         * Returns whether the left drawer has been enabled for interaction.
         *
         * @return true if interaction is enabled &mdash; false otherwise.
         */
        boolean isLeftDrawerInteractionEnabled();

        /**
         * Open the drawer that is in a certain gravity.
         *
         * @param gravity Gravity.START or Gravity.END
         * @return true if the drawer was opened.
         */
        boolean openDrawer(int gravity);

        /**
         * Remove a fragment from the drawer.
         *
         * @param gravity  Gravity.START or Gravity.END
         * @param fragment the fragment to remove.
         * @param animated whether the drawer should close with an animation.
         */
        void removeFragmentFromDrawer(int gravity, Fragment fragment, boolean animated);

        /**
         * Replace the main content of the drawer.
         *
         * @param fragment the new main content.
         */
        void replaceMainContent(Fragment fragment);

        /**
         * Toggle a drawer between closed and open, depending on its state.
         *
         * @param gravity Gravity.START or Gravity.END
         */
        void toggleDrawer(int gravity);

        /**
         * Toggle the left drawer on and off.
         *
         * @param enabled whether or not the left drawer should be enabled.
         */
        void updateLeftDrawerInteraction(boolean enabled);
    }
}
