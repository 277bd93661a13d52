/*
 * Stand-in for the android-wheel library's WheelViewAdapter (kankan.wheel, not served here): what
 * WheelView reads its rows from.
 */
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * The row for the item, reusing convertView when it is not null; null for no row.
     */
    View getItem(int index, View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
