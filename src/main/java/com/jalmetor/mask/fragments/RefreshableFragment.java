package com.jalmetor.mask.fragments;

/**
 * Keeps data updates apart from view refreshes, so a fragment that is off screen can take new data
 * without a full reload.
 */
public interface RefreshableFragment {
    /**
     * Should be implemented to refresh the actual view of the fragment.
     */
    void refreshView();

    /**
     * Should update the data. Keep in mind this should not do any view refreshing.
     */
    void update(Object data);

    /**
     * This is most likely the method that will be used to update fragments. Generally this is called
     * on a fragment that is not currently being viewed to keep the data consistent to avoid a complete
     * reload.
     */
    void updateAndRefreshView(Object data);
}
