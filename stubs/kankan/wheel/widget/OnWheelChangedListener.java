/*
 * Stand-in for the android-wheel library's OnWheelChangedListener (kankan.wheel, not served here).
 * Called members only.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
