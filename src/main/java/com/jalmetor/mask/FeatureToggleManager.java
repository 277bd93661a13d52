package com.jalmetor.mask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Singleton manages which major app features are enabled and notifies listeners when they change.
 */
public class FeatureToggleManager {

    /**
     * Created eagerly when the class is initialized. The constructor reads preferences through
     * Application.get(), so this class must not be touched before that instance exists.
     */
    private static final FeatureToggleManager ourInstance = new FeatureToggleManager();

    private int mActiveFeatureFlag;

    private Set<FeatureToggleChangeListener> mListeners;

    public static FeatureToggleManager getInstance() {
        return ourInstance;
    }

    private FeatureToggleManager() {
        // With no stored value, every feature starts disabled.
        mActiveFeatureFlag = Application.get().getPreferences().getInt(Constants.Preferences.ACTIVE_FEATURE_FLAG, 0);
        mListeners = new HashSet<>();
    }

    /**
     * Stores the new combination of feature flags and notifies the listeners monitoring any
     * feature whose state has changed.
     */
    public void toggleFeatureAccess(final int flagCombination) {

        int previousFeatureFlag = mActiveFeatureFlag;

        mActiveFeatureFlag = flagCombination;

        // apply() writes asynchronously. Listeners below already see the new in-memory value.
        Application.get().getPreferences().edit().putInt(Constants.Preferences.ACTIVE_FEATURE_FLAG, mActiveFeatureFlag).apply();

        // XOR keeps only the bits that differ, e.g. previous 0 and new 1 give 1. Toggling to the
        // same combination notifies nobody.
        int flagChange = mActiveFeatureFlag ^ previousFeatureFlag;

        if (flagChange > 0) {

            List<FeatureToggle> changedFeatureToggles = new ArrayList<>();

            for (FeatureToggle featureToggle : FeatureToggle.values()) {
                if ((featureToggle.mFlag & flagChange) > 0) {
                    changedFeatureToggles.add(featureToggle);
                }
            }

            // mListeners is a HashSet, so the notification order is unspecified. Adding or
            // removing a listener from inside a callback would throw
            // ConcurrentModificationException.
            for (FeatureToggleChangeListener featureToggleChangeListener : mListeners) {

                Set<FeatureToggle> monitoredFeatureToggles = featureToggleChangeListener.getMonitoredFeatures();

                for (FeatureToggle monitoredFeatureToggle : monitoredFeatureToggles) {

                    if (changedFeatureToggles.contains(monitoredFeatureToggle)) {

                        // Called once per monitored feature that changed. The enabled state comes
                        // from the new flags.
                        featureToggleChangeListener.onFeatureToggleChange(monitoredFeatureToggle, (mActiveFeatureFlag & monitoredFeatureToggle.mFlag) > 0);
                    }
                }
            }
        }
    }

    public boolean isFeatureEnabled(final FeatureToggle featureToggle) {
        return (mActiveFeatureFlag & featureToggle.mFlag) > 0;
    }

    public void addFeatureToggleChangeListener(final FeatureToggleChangeListener featureToggleChangeListener) {
        // A set, so registering the same listener twice still gives a single callback.
        mListeners.add(featureToggleChangeListener);
    }

    public void removeFeatureToggleChangeListener(final FeatureToggleChangeListener featureToggleChangeListener) {
        mListeners.remove(featureToggleChangeListener);
    }

    /**
     * The features that can be toggled.
     */
    public enum FeatureToggle {

        /**
         * Indicates that the MQTT implementation of real-time messaging is enabled in the app.
         */
        MQTT_ENABLED(1);


        /**
         * A single positive bit. It must be unique among the toggles, because tests are done with
         * & and a result > 0.
         */
        int mFlag;

        FeatureToggle(final int flag) {
            mFlag = flag;
        }
    }

    /**
     * This interface is implemented by any {@link android.support.v4.app.Fragment}
     * or {@link Activity} within the app that must be updated when some feature is toggled.
     */
    public interface FeatureToggleChangeListener {

        /**
         * This method indicates the change in state of some functionality within the app that the
         * implementing class is responsible for enabling or disabling in its UI components.
         *
         * @param featureToggle
         *         The {@link FeatureToggle} that has been either enabled or disabled.
         *
         * @param featureEnabled
         *         Indicates if the {@link FeatureToggle} is enabled or disabled.
         */
        void onFeatureToggleChange(final FeatureToggle featureToggle, final boolean featureEnabled);

        /**
         * This method must return the set of {@link FeatureToggle}s whose changes this
         * implementing class wants to be notified of.
         */
        Set<FeatureToggle> getMonitoredFeatures();
    }
}
