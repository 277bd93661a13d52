package com.jalmetor.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalmetor.library.core.views.ArrayedSpinner;
import com.jalmetor.library.core.views.BaseCalendarView;
import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.FlipClock;
import com.jalmetor.library.core.views.TiledListView;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.library.core.widgets.TiledListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the UI kit example (R.layout.kit_example) in an activity and gives its controls what only
 * code can: the clock's start, the lists' data and a concrete month view. Under Robolectric, show
 * it with native graphics: with the legacy text metrics the alphabet's fitting loop never ends.
 */
public final class KitExample {
    private KitExample() {
    }

    public static View show(Activity activity) {
        activity.setContentView(R.layout.kit_example);
        View root = activity.findViewById(R.id.kit_example);

        FlipClock clock = root.findViewById(R.id.kit_flip_clock);
        clock.changeLabels(new String[]{"hours", "minutes", "seconds"});
        clock.setStartTime(System.currentTimeMillis() - 3723000); // 1:02:03 ago

        ArrayedSpinner spinner = root.findViewById(R.id.kit_spinner);
        spinner.setAdapter(new ArrayAdapter<>(activity, spinner.getLayoutId(), spinner.getSourceArray()));

        EcoGallery gallery = root.findViewById(R.id.kit_gallery);
        gallery.setAdapter(new Icons(gallery.getInitialDataSource()));

        ArrayList<String> tiles = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            tiles.add("Tile " + i);
        }
        TiledListView tiled = root.findViewById(R.id.kit_tiles);
        tiled.setAdapter(new Tiles(tiles, 4));

        ((FrameLayout) root.findViewById(R.id.kit_calendar)).addView(new MonthView(activity));
        // Robolectric's ViewAnimator shadow does not clamp the index that adding the first child
        // moves to, so both pages start hidden there; a device shows the date page.
        ((ViewSwitcher) root.findViewById(R.id.DateTimePickerVS)).setDisplayedChild(0);
        return root;
    }

    /** The gallery's items: one image for each drawable id. */
    public static class Icons extends BaseAdapter {
        private final Object[] mIds;

        public Icons(Object[] ids) {
            mIds = ids;
        }

        @Override
        public int getCount() {
            return mIds.length;
        }

        @Override
        public Object getItem(int position) {
            return mIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
            view.setImageResource((Integer) mIds[position]);
            view.setLayoutParams(new EcoGallery.LayoutParams(120, 120));
            return view;
        }
    }

    /** Three rows of tiles, each a third of the screen wide, the given number of tiles a row. */
    public static class Tiles extends TiledListAdapter<String> {
        public Tiles(ArrayList<String> items, int perRow) {
            super(widths(perRow), 3, items);
        }

        private static int[] widths(int perRow) {
            int[] widths = new int[3 * perRow];
            Arrays.fill(widths, TiledListView.TILE_LONG / 3);
            return widths;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText((String) getItem(position));
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(position % 2 == 0 ? 0xff3399ff : 0xff66ccff);
            return view;
        }

        @Override
        public View getEmptyView(int position, View convertView, ViewGroup parent) {
            return convertView != null ? convertView : new View(parent.getContext());
        }
    }

    /** A month grid made of the platform's one-line list items. */
    public static class MonthView extends BaseCalendarView {
        public MonthView(Context context) {
            super(context);
        }

        @Override
        public int getHeaderLayout() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public int getCellResource() {
            return android.R.layout.simple_spinner_item;
        }

        @Override
        public int getMonthTextResId() {
            return android.R.id.text1;
        }

        @Override
        public int getDateTextResId() {
            return android.R.id.text1;
        }

        @Override
        public int getCellBackgroundId() {
            return android.R.id.text1;
        }

        @Override
        public int getDisabledDateColor() {
            return Color.LTGRAY;
        }

        @Override
        public int getDefaultDateColor() {
            return Color.BLACK;
        }

        @Override
        public void resetCell(View cellView) {
            cellView.setSelected(false);
        }

        @Override
        public void adjustCellForEvent(CalendarCell cell, boolean hasEvent) {
        }
    }
}
