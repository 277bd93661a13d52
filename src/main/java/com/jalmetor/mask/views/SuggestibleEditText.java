/*
 * Adds a suggestion dropdown to a typefaced edit text, shown in a PopupWindow that holds a list of
 * adapter rows with an optional header, footer and empty view, placed below an anchor view or
 * above this field. Typed text goes through an ignorable text watcher, and once the trimmed text
 * reaches the threshold it calls a context method named in the attributes, or else a listener.
 * Adapter changes reach a data set observer, which posts a check that then shows or dismisses the
 * popup. Every show runs buildDropDown before layoutDropDown, and every dismissal clears the
 * popup's content and dumps the adapter, so the content is attached again on the next show. A
 * click on a row either goes to an external listener or copies the row's suggestible text into the
 * field without reporting it as new search input.
 */
package com.jalmetor.mask.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalmetor.library.R;
import com.jalmetor.library.core.views.DropDownListView;
import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.widgets.IgnorableTextWatcher;
import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.Util;

import java.lang.reflect.Method;

/**
 * @Description: 多功能输入框
 */
public class SuggestibleEditText extends TypefacedEditText {

    /** 超时设置 */
    private static final int EXPAND_LIST_TIMEOUT = 250;
    /**
     * Reused buffer for getLocationOnScreen, with index 0 as x and 1 as y; it is used only when
     * the popup is placed above this field.
     */
    private int[] mPopupLocation = {0, 0};
    /**
     * The one popup window, created in the constructor; its content view is set when it is shown
     * and cleared when it is dismissed.
     */
    private PopupWindow mPopup;
    /**
     * Created on the first setAdapter call; on later calls it is unregistered from the old adapter
     * before it is registered on the new one.
     */
    private PopupDataSetObserver mObserver;
    /**
     * Root content of the popup, holding the list and, once added, the empty view.
     */
    private RelativeLayout mDropDownContainer;
    private DropDownListView mDropDownList;
    /**
     * dismissDropDown casts this to Dumpable, which the generic bound on setAdapter guarantees.
     */
    private ListAdapter mAdapter;
    /**
     * Resolved from mDropDownAnchorId on first use and cached; while it is null, this field serves
     * as the anchor.
     */
    private View mDropDownAnchorView; // 用于计算
    private int mDropDownAnchorId; // 用于计算
    /**
     * Either a pixel height or a negative layout constant such as MATCH_PARENT or WRAP_CONTENT;
     * the >= 0 checks in layoutDropDown tell the two apart.
     */
    private int mDropDownHeight; // 用于计算
    /**
     * Either a pixel width or a negative layout constant; layoutDropDown resolves WRAP_CONTENT to
     * the anchor's width.
     */
    private int mDropDownWidth; // 用于计算
    private int mDropDownHorizontalOffset;
    private int mDropDownVerticalOffset;
    /**
     * Scratch rectangles that are refilled on every popup touch to hit-test the list and the empty
     * view without allocating.
     */
    private Rect mDropDownListRect = new Rect();
    private Rect mEmptyViewRect = new Rect();
    private DropDownItemClickListener mDropDownItemClickListener = new DropDownItemClickListener();
    private boolean mDropDownDismissedOnCompletion = true;
    /**
     * When true, the popup is made not outside-touchable, both when it is first shown and when it
     * is updated.
     */
    private boolean mForceIgnoreOutsideTouch = false;
    private PassThroughClickListener mPassThroughClickListener;
    /**
     * Posted after a touch down on the list and cancelled on touch up; see PopupTouchInterceptor.
     */
    private Runnable mResizePopupRunnable = new ResizePopupRunnable();
    /**
     * Created in initDropDownList; it shows the dropdown only if the anchor is attached to a
     * window at run time.
     */
    private Runnable mShowDropDownRunnable;
    private OnDropDownStateChangedListener mDropDownStateListener;
    private AdapterView.OnItemClickListener mItemClickListener;
    private AdapterView.OnItemSelectedListener mItemSelectedListener;
    private SuggestibleTextWatcher mTextWatcher = new SuggestibleTextWatcher();
    private OnSearchInputChangedListener mSearchChangedListener;
    /**
     * Cached reflective lookup of the context method named by mSearchChangedMethodName, filled on
     * the first text change that reaches the threshold.
     */
    private Method mSearchChangedMethod;
    private String mSearchChangedMethodName;
    private Method mOnClickMethod;
    private View mHeaderView;
    private View mFooterView;
    private View mEmptyView;
    /**
     * Measured once, when the header is set, at the list's width at that moment; layoutDropDown
     * adds it to the estimated height.
     */
    private int mHeaderViewHeight;
    private int mFooterViewHeight;
    /**
     * The minimum trimmed text length that triggers a search notification; it is kept at 1 or
     * more.
     */
    private int mThreshold;
    /**
     * Assigned only in the constructor, before initDropDownList, which uses it to align the list
     * to the bottom or the top of the container.
     */
    private boolean mPopupAboveAnchor;

    /**
     * Reads the styled attributes, adds autocomplete input for multi-line text fields, installs
     * the pass-through click listener and the text watcher, and then builds the list.
     * mPopupAboveAnchor must be read before initDropDownList runs, because the list's layout rule
     * depends on it.
     */
    public SuggestibleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The popup is built from the same attribute set as the field, so popup styling given in
        // the XML applies to it too.
        mPopup = new PopupWindow(context, attrs);
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        // A missing value gives 2, and values of 0 or below become 1, the same as in setThreshold.
        mThreshold = Math.max(arr.getInt(35, 2), 1);
        mDropDownAnchorId = arr.getResourceId(18, View.NO_ID);
        mDropDownHorizontalOffset = (int) arr.getDimension(31, 0);
        mDropDownVerticalOffset = (int) arr.getDimension(82, 0);
        // getLayoutDimension keeps the layout constants as negative values; the width defaults to
        // MATCH_PARENT and the height to WRAP_CONTENT when the attributes are absent.
        mDropDownWidth = arr.getLayoutDimension(20, ViewGroup.LayoutParams.MATCH_PARENT);
        mDropDownHeight = arr.getLayoutDimension(19, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSearchChangedMethodName = arr.getString(50);
        mPopupAboveAnchor = arr.getBoolean(54, false);
        // Read before recycle, because the TypedArray must not be used after it is recycled.
        String clickMethodName = arr.getString(49);

        int digits = getInputType();
        boolean singleLine = arr.getBoolean(72, false);
        // The autocomplete flag is added only to text-class input types, and only when the boolean
        // attribute is false; for example TYPE_CLASS_TEXT becomes TYPE_CLASS_TEXT |
        // TYPE_TEXT_FLAG_AUTO_COMPLETE, while number input stays unchanged.
        if (!singleLine && (digits & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
            setRawInputType(digits | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        arr.recycle();

        setFocusable(true);

        // super.setOnClickListener installs the wrapper directly, because this class's own
        // setOnClickListener only stores an inner listener inside the wrapper.
        mPassThroughClickListener = new PassThroughClickListener();
        super.setOnClickListener(mPassThroughClickListener); // installed to support showing the dropdown

        // A click method named in the attributes is looked up on the context's class with a single
        // View parameter and wrapped as the inner click listener; if the lookup fails, no inner
        // listener is set.
        if (clickMethodName != null) {
            try {
                mOnClickMethod = getContext().getClass().getMethod(clickMethodName, View.class);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The method is invoked on the context with this field as its
                            // argument, and any exception it throws is swallowed.
                            mOnClickMethod.invoke(getContext(), SuggestibleEditText.this);
                        } catch (Exception e) {
                            // FIXME, need proper reporting
                        }
                    }
                });
            } catch (Exception e) {
                // FIXME, need proper reporting
            }
        }

        // All text changes go through mTextWatcher, whose ignore counter setText(text, true)
        // raises.
        addTextChangedListener(mTextWatcher);

        initDropDownList();
    }

    /**
     * 创建下拉列表及其容器
     */
    private void initDropDownList() {
        // The runnable checks the anchor's window token only when it runs, because it is posted
        // before the anchor may be attached.
        mShowDropDownRunnable = new Runnable() {
            @Override
            public void run() {
                View dropDownAnchorView = getDropDownAnchorView();
                if (dropDownAnchorView != null && dropDownAnchorView.getWindowToken() != null) {
                    showDropDown();
                }
            }
        };

        mDropDownList = new DropDownListView(getContext());
        mDropDownList.setVerticalFadingEdgeEnabled(true);
        mDropDownList.setOnItemClickListener(mDropDownItemClickListener);
        mDropDownList.setFocusable(true);
        mDropDownList.setFocusableInTouchMode(true);
        // Any valid selection makes the list selection visible again, which also brings the
        // scrollbars back.
        mDropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != AdapterView.INVALID_POSITION && mDropDownList != null)
                    mDropDownList.setListSelectionHidden(false); // this will restore the scrollbars.
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // When the popup sits above the field, the list sticks to the container's bottom so it
        // stays next to the text; otherwise it sticks to the top.
        params.addRule(mPopupAboveAnchor ? android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM : android.widget.RelativeLayout.ALIGN_PARENT_TOP);
        mDropDownContainer = new RelativeLayout(getContext());
        // A touch down that reaches the container's own listener, and so is not consumed by the
        // list, closes the dropdown and consumes the event.
        mDropDownContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dismissDropDown();
                    return true;
                }
                return false;
            }
        });
        mDropDownContainer.addView(mDropDownList, params);
    }

    /**
     * @Description: 设置内容
     * @param text 要输入的内容
     * @param ignoreTextChange 忽略文字变化
     */
    public void setText(CharSequence text, boolean ignoreTextChange) {
        // The ignore counter is raised before setText so that the watcher can skip the change this
        // call causes; with false, the change is reported as normal input.
        if (ignoreTextChange)
            mTextWatcher.incrementTextChangeIgnore();
        setText(text);
    }

    /**
     * @Description: 设置文字变化是否进行联想
     * @param enable 不进行联想
     */
    public void enableDropdownOnTextChange(boolean enable) {
        mTextWatcher.enableTextChangeIgnore(enable);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stores the listener inside the wrapper instead of replacing the wrapper, so onClickImpl
        // still runs before it on every click; passing null removes only the inner listener.
        mPassThroughClickListener.mWrapped = listener;
    }

    /**
     * Make sure that the dropdown can be displayed should onClick be overridden
     * on the application and it wants to call this function manually.
     */
    private void onClickImpl() {
        // Only a dropdown that is already visible is laid out again, with the IME needed; a click
        // never opens a hidden dropdown.
        if (mPopup.isShowing())
            ensureImeVisible(true);
    }

    /**
     * @return The width of the dropdown in pixels, one of the constants defined in {@link android.view.ViewGroup.LayoutParams} or FILL_PARENT
     */
    public int getDropDownWidth() {
        return mDropDownWidth;
    }

    /**
     * @parm pixels The width of the dropdown in pixels, one of the constants defined in {@link android.view.ViewGroup.LayoutParams} or FILL_PARENT
     */
    public void setDropDownWidth(int pixels) {
        mDropDownWidth = pixels;
    }

    /**
     * @return The height of the dropdown in pixels, one of the constants defined in {@link android.view.ViewGroup.LayoutParams} or FILL_PARENT
     */
    public int getDropDownHeight() {
        return mDropDownHeight;
    }

    /**
     * @parm pixels The height of the dropdown in pixels, one of the constants defined in {@link android.view.ViewGroup.LayoutParams} or FILL_PARENT
     */
    public void setDropDownHeight(int pixels) {
        mDropDownHeight = pixels;
    }

    /**
     * @return The id used as the anchor view.
     */
    public int getDropDownAnchor() {
        return mDropDownAnchorId;
    }

    /**
     * @Description: 设置用来设置弹出框的位置，默认是编辑框本身
     * @param id
     */
    public void setDropDownAnchor(int id) {
        mDropDownAnchorId = id;
        // Clearing the cached view makes getDropDownAnchorView look up the new id on the next
        // show.
        mDropDownAnchorView = null;
    }
    public boolean isPopupAboveAnchor() {
        return mPopupAboveAnchor;
    }

    /**
     * @return The background of the dropdown.
     */
    public Drawable getDropDownBackground() {
        return mPopup.getBackground();
    }

    /**
     * @parm d The background of the dropdown.
     */
    public void setDropDownBackgroundDrawable(Drawable d) {
        mPopup.setBackgroundDrawable(d);
    }

    /**
     * @parm id Id of the drawable to be used as the background of the dropdown.
     */
    public void setDropDownBackgroundResource(int id) {
        mPopup.setBackgroundDrawable(getResources().getDrawable(id));
    }

    /**
     * @parm animStyle animation style to be used when the dropdown is shown or dismissed.
     */
    public void setDropDownAnimationStyle(int animStyle) {
        mPopup.setAnimationStyle(animStyle);
    }

    /**
     * @return The animation style that will be used when the dropdown is shown or dismissed.
     */
    public int getDropDownAnimationStyle() {
        return mPopup.getAnimationStyle();
    }

    public boolean isDropDownDismissedOnCompletion() {
        return mDropDownDismissedOnCompletion;
    }

    public void setDropDownDismissedOnCompletion(boolean dropDownDismissedOnCompletion) {
        mDropDownDismissedOnCompletion = dropDownDismissedOnCompletion;
    }

    public int getThreshold() {
        return mThreshold;
    }

    /**
     * Values of 0 or below are raised to 1, so at least one non-blank character is always needed.
     */
    public void setThreshold(int threshold) {
        if (threshold <= 0)
            threshold = 1;
        mThreshold = threshold;
    }

    public void setOnSearchInputChangedListener(OnSearchInputChangedListener l) {
        mSearchChangedListener = l;
    }

    public void setOnDropDownStateChangedListener(OnDropDownStateChangedListener l) {
        mDropDownStateListener = l;
        // The same listener also serves as the popup's dismiss listener, so it gets the hide event
        // through onDismiss and the show event through onDropDownVisible.
        mPopup.setOnDismissListener(mDropDownStateListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mItemClickListener = l;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        mItemSelectedListener = l;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return mItemClickListener;
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return mItemSelectedListener;
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The bound requires a Dumpable adapter because dismissDropDown calls dump on it. The observer
     * moves from the old adapter to the new one, so only the current adapter drives the popup.
     * Passing null unregisters the observer and clears the list's adapter.
     */
    public <T extends ListAdapter & Dumpable> void setAdapter(T adapter) {
        if (mObserver == null)
            mObserver = new PopupDataSetObserver();
        else if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            adapter.registerDataSetObserver(mObserver);

        if (mDropDownList != null)
            mDropDownList.setAdapter(mAdapter);
    }

    public void setHeaderView(View view) {
        // The previous header is removed first, so at most one header is attached. A height spec
        // of 0 means UNSPECIFIED, so the header reports its natural height within the list's
        // current width.
        if (mHeaderView != null)
            mDropDownList.removeHeaderView(mHeaderView);
        mHeaderView = view; // can be null. Used to determine if a header exists
        if (mHeaderView != null) {
            mDropDownList.addHeaderView(mHeaderView, null, true);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mDropDownList.getWidth(), View.MeasureSpec.AT_MOST);
            mHeaderView.measure(widthMeasureSpec, 0);
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    public void setFooterView(View view) {
        // Works the same way as setHeaderView: it replaces any previous footer and caches the new
        // footer's natural height.
        if (mFooterView != null)
            mDropDownList.removeFooterView(mFooterView);
        mFooterView = view; // can be null. Used to determine if a footer exists
        if (mFooterView != null) {
            mDropDownList.addFooterView(mFooterView, null, true);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mDropDownList.getWidth(), View.MeasureSpec.AT_MOST);
            mFooterView.measure(widthMeasureSpec, 0);
            mFooterViewHeight = mFooterView.getMeasuredHeight();
        }
    }

    public void setEmptyView(View view) {
        // buildDropDown adds the view to the popup container, not this method, so a view set here
        // appears on the next show.
        mEmptyView = view; // can be null
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /** 当没有匹配项的时候，可以展示其他的View，以优化交互体验 */
    private boolean supplementaryViewExists() {
        // Lets the data set observer show the popup for an empty adapter when there is still
        // something to display.
        return mHeaderView != null || mFooterView != null || mEmptyView != null;
    }

    public boolean isPopupShowing() {
        return mPopup.isShowing();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus)
            dismissDropDown();
    }

    @Override
    protected void onDisplayHint(int hint) {
        super.onDisplayHint(hint);
        switch (hint) {
            case View.INVISIBLE: // when just hide the view, "Hide" the drop down as well
            case View.GONE: // when just hide the view, "Hide" the drop down as well
                dismissDropDown();
                break;
        }
    }

    /**
     * Overridden to close the dropdown when the focus is lost if, for some reason, focus leaves the window
     * which does not get delivered to onWindowFocusChanged(boolean).
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect prev) {
        super.onFocusChanged(focused, direction, prev);
        if (!focused)
            dismissDropDown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 清除当前焦点
        clearFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed before the superclass detaches, while the window is still attached.
        dismissDropDown();
        super.onDetachedFromWindow();
    }

    /**
     * Clears the content view so that the next buildDropDown sets the adapter and attaches the
     * container again, then asks the adapter to dump its data. Loss of focus, the back key,
     * detaching, hiding and item clicks all come through here.
     */
    public void dismissDropDown() {
        mPopup.dismiss();
        mPopup.setContentView(null);
        if (mAdapter != null)
            ((Dumpable) mAdapter).dump();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        // After a change in size or position, a visible popup is laid out again; showDropDown
        // takes the update path when the popup is already showing.
        if (mPopup.isShowing()) // 如果是正在显示，需要根据变化的大小重新设置显示
            showDropDown();
        return result;
    }

    private View getDropDownAnchorView() {
        // The id is searched for from the root of the view hierarchy; if nothing is found, this
        // field is returned and the search repeats on the next call.
        if (mDropDownAnchorView == null && mDropDownAnchorId != View.NO_ID)
            mDropDownAnchorView = getRootView().findViewById(mDropDownAnchorId);
        return mDropDownAnchorView == null ? this : mDropDownAnchorView;
    }

    public void showDropDownAfterLayout() {
        // Posting delays the show until pending layout has run, and the runnable checks that the
        // anchor still has a window.
        post(mShowDropDownRunnable);
    }

    /**
     * @Description: 显示输入法
     * @param ensureVisible 显示
     */
    public void ensureImeVisible(boolean ensureVisible) {
        // The mode set here feeds isInputMethodNotNeeded, which layoutDropDown checks when the
        // height is FILL_PARENT.
        mPopup.setInputMethodMode(ensureVisible ? PopupWindow.INPUT_METHOD_NEEDED : PopupWindow.INPUT_METHOD_NOT_NEEDED);
        showDropDown();
    }

    public boolean isInputMethodNotNeeded() {
        return mPopup.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }

    public void showDropDown() {
        // buildDropDown must run first so that the content view, the adapter and the empty view
        // are in place before the size is estimated.
        buildDropDown();
        layoutDropDown();
    }

    /**
     * 布局位置
     */
    private void layoutDropDown() {
        // Below the anchor, or when the height is a layout constant, the height is estimated from
        // the rows, and the cached header and footer heights are added. For example, 3 rows of
        // 48 px plus a 40 px header give 184 px.
        int height = mPopupAboveAnchor && mDropDownHeight >= 0 ? mDropDownHeight : estimateDropDownSize();
        if (!mPopupAboveAnchor || mDropDownHeight < 0) {
            if (mHeaderView != null)
                height += mHeaderViewHeight;
            if (mFooterView != null)
                height += mFooterViewHeight;
            // A non-negative height acts as a cap, so the 184 px example with a height of 150 px
            // becomes 150 px.
            if (mDropDownHeight >= 0)
                height = Math.min(height, mDropDownHeight);
        }

        // Read before the branches because the FILL_PARENT height case depends on the input method
        // mode.
        final boolean inputMethodNotNeeded = isInputMethodNotNeeded();

        // A popup that is already visible is only updated in place; otherwise it is configured and
        // shown.
        if (mPopup.isShowing()) {
            // WRAP_CONTENT resolves to the anchor's current width, so a 320 px anchor gives a 320
            // px popup; a fixed width is passed through unchanged.
            int width = mDropDownWidth == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.FILL_PARENT : mDropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? getDropDownAnchorView().getWidth() : mDropDownWidth;

            int popupHeight = height;
            // With a FILL_PARENT height, the popup fills the height only while the IME is needed;
            // otherwise it uses the estimate, which here is the 200 dp cap plus any header and
            // footer.
            if (mDropDownHeight == ViewGroup.LayoutParams.FILL_PARENT) {
                popupHeight = inputMethodNotNeeded ? height : ViewGroup.LayoutParams.FILL_PARENT;
                if (inputMethodNotNeeded) {
                    mPopup.setWindowLayoutMode(mDropDownWidth == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.FILL_PARENT : 0, 0);
                } else {
                    mPopup.setWindowLayoutMode(mDropDownWidth == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.FILL_PARENT : 0, ViewGroup.LayoutParams.FILL_PARENT);
                }
            }

            mPopup.setOutsideTouchable(!mForceIgnoreOutsideTouch);
            // Below the field, the popup is updated relative to the anchor with the offsets. Above
            // the field, its top is this field's screen y minus the height, so y 800 with a height
            // of 184 gives 616.
            if (!mPopupAboveAnchor)
                mPopup.update(getDropDownAnchorView(), mDropDownHorizontalOffset, mDropDownVerticalOffset, width, popupHeight);
            else {
                getLocationOnScreen(mPopupLocation);
                mPopup.update(mPopupLocation[0], mPopupLocation[1] - height, width, popupHeight);
            }
        } else { // 弹出并显示界面
            // For a new popup, a fixed or wrapped width is set with setWidth, and 0 goes to
            // setWindowLayoutMode so that the explicit width is used; FILL_PARENT is passed as a
            // layout mode instead.
            int width = mDropDownWidth == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.FILL_PARENT : mDropDownWidth;

            if (mDropDownWidth == ViewGroup.LayoutParams.FILL_PARENT) {
                width = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                if (mDropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT)
                    mPopup.setWidth(getDropDownAnchorView().getWidth());
                else
                    mPopup.setWidth(mDropDownWidth);
                width = 0;
            }

            int layoutHeight;
            // The height follows the same rule: FILL_PARENT becomes a layout mode, and any other
            // value is set as the computed height.
            if (mDropDownHeight == ViewGroup.LayoutParams.FILL_PARENT) {
                layoutHeight = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                if (mDropDownHeight == ViewGroup.LayoutParams.WRAP_CONTENT)
                    mPopup.setHeight(height);
                else
                    mPopup.setHeight(height);
                layoutHeight = 0;
            }

            mPopup.setWindowLayoutMode(width, layoutHeight);
            // A newly shown popup always starts with the IME needed; ResizePopupRunnable switches
            // it to not needed later.
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopup.setOutsideTouchable(!mForceIgnoreOutsideTouch);
            mPopup.setTouchInterceptor(new PopupTouchInterceptor());
            if (!mPopup.isShowing() && mDropDownStateListener != null) // as soon as an attempt to show the dropdown occurs
                mDropDownStateListener.onDropDownVisible(); // fire the open event.

            if (!isPopupAboveAnchor())
                mPopup.showAsDropDown(getDropDownAnchorView(), mDropDownHorizontalOffset, mDropDownVerticalOffset);
            else {
                getLocationOnScreen(mPopupLocation);
                // Above the field, the popup is placed at absolute screen coordinates with its top
                // edge height pixels above this field's top; the anchor view only supplies the
                // window.
                mPopup.showAtLocation(getDropDownAnchorView(), Gravity.TOP | Gravity.START, mPopupLocation[0], mPopupLocation[1] - height);
            }

            // No row is selected right after the popup is shown.
            mDropDownList.setSelection(AdapterView.INVALID_POSITION);
        }
    }

    public void setForceIgnoreOutsideTouch(boolean force) {
        mForceIgnoreOutsideTouch = force;
    }

    private void buildDropDown() {
        // The content view is null on the first show and after each dismissal, so at those times
        // the adapter is set again and the container attached again.
        if (mPopup.getContentView() == null) {
            mDropDownList.setAdapter(mAdapter);
            mPopup.setContentView(mDropDownContainer);
        }

        if (mEmptyView != null) {
            // The empty view is added once, full width and aligned like the list, so it sits in
            // the same place in the container.
            if (mEmptyView.getParent() == null) {
                android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(isPopupAboveAnchor() ? android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM : android.widget.RelativeLayout.ALIGN_PARENT_TOP);
                mDropDownContainer.addView(mEmptyView, params);
            }
            // Its visibility follows the adapter on every build: visible when the adapter is empty
            // and gone otherwise.
            mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 估计下拉列表的大小，最大为200 dp。如果高度设置为 FILL_PARENT 则直接返回200 dp。
     */
    private int estimateDropDownSize() {
        // Estimates the height from the first row only, as if every row had the same height: 3
        // rows of 48 px give 144 px, while 10 rows give 480 px, which is cut to the 200 dp limit.
        final int MAX_DROPDOWN_SIZE = (int) Util.dpToPixel(getContext(), 200);
        if (mDropDownHeight == ViewGroup.LayoutParams.FILL_PARENT) // FILL_PARENT是填充父控件的意思
            return MAX_DROPDOWN_SIZE;

        // The width bound is the list's last laid-out width, used as AT_MOST; a height spec of 0
        // means UNSPECIFIED.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mDropDownList.getWidth(), View.MeasureSpec.AT_MOST);
        int dropDownSize = 0;
        if (mAdapter.getCount() > 0) {
            // Passing null as convertView makes the adapter create a new row just for measuring.
            View itemView = mAdapter.getView(0, null, mDropDownList);
            itemView.measure(widthMeasureSpec, 0);
            dropDownSize = itemView.getMeasuredHeight() * mAdapter.getCount();
            dropDownSize = Math.min(dropDownSize, MAX_DROPDOWN_SIZE);
        } else if (mEmptyView != null) {
            mEmptyView.measure(widthMeasureSpec, 0);
            dropDownSize = Math.min(mEmptyView.getMeasuredHeight(), MAX_DROPDOWN_SIZE);
        }
        return dropDownSize;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is handled before the IME sees it, so the first press only closes a visible
        // dropdown and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopup.isShowing()) {
            dismissDropDown();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Simulates a click only on a row that is on screen, with NumberUtil.isBetween checking the
     * range from the first visible position across the visible child count; otherwise it returns
     * false. The row view is found by its offset, so position 7 with first visible position 5
     * gives child 2.
     */
    public boolean performItemClick(int position) {
        final int firstVisiblePosition = mDropDownList.getFirstVisiblePosition();
        if (!NumberUtil.isBetween(firstVisiblePosition, firstVisiblePosition + mDropDownList.getChildCount(), position))
            return false;

        mDropDownList.playSoundEffect(SoundEffectConstants.CLICK);
        final View view = mDropDownList.getChildAt(position - firstVisiblePosition);
        if (view != null)
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        // The id comes from the list's own adapter, which wraps header and footer rows when they
        // exist, so the position counts them too.
        mDropDownItemClickListener.onItemClick(mDropDownList, view, position, mDropDownList.getAdapter().getItemId(position));
        return true;
    }

    /** Shows or dismisses the dropdown when the adapter's data changes. */
    private class PopupDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The check is posted so that it runs after the current change and reads mAdapter at
            // run time. It shows the popup only with rows or a header, footer or empty view,
            // non-empty text, and both view and window focus. With zero rows it dismisses, and
            // otherwise it leaves the popup as it is.
            if (mAdapter != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        final ListAdapter adapter = mAdapter;
                        // something is in the edit view and focus is set -> show it
                        if ((adapter.getCount() > 0 || supplementaryViewExists()) && length() > 0 && hasFocus() && hasWindowFocus())
                            showDropDown();
                        else if (adapter.getCount() <=0)
                            dismissDropDown();
                    }
                });
            } else if (isPopupShowing())
                showDropDown();
        }

        @Override
        public void onInvalidated() {
            dismissDropDown();
        }
    }

    private class PopupTouchInterceptor implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Hit rects are refreshed on every event; without an empty view, the empty rect is
            // cleared so that it matches nothing.
            final int action = e.getAction();

            mDropDownList.getHitRect(mDropDownListRect);
            if (mEmptyView != null)
                mEmptyView.getHitRect(mEmptyViewRect);
            else
                mEmptyViewRect.setEmpty();

            // A touch down on the list or the empty view while the popup is showing schedules the
            // resize after 250 ms, and an early touch up cancels it. The resize switches the IME
            // mode to not needed and lays the popup out again.
            if (action == MotionEvent.ACTION_DOWN && mPopup != null && mPopup.isShowing() && (mDropDownListRect.contains((int) e.getX(), (int) e.getY()) || mEmptyViewRect.contains((int) e.getX(), (int) e.getY()))) {
                // expand the list unless the finger is lifted before the timeout
                postDelayed(mResizePopupRunnable, EXPAND_LIST_TIMEOUT);
            } else if (action == MotionEvent.ACTION_UP)
                removeCallbacks(mResizePopupRunnable); // saw the finger lifted right away, cancel the expansion
            return false; // don't need to handle the touch anyways
        }
    }

    /** Notifies about search input changes once the trimmed text reaches the threshold. */
    private class SuggestibleTextWatcher extends IgnorableTextWatcher {
        @Override
        protected void onTextChangeNotIgnored(CharSequence s, int start, int before, int count) {
            try {
                // The text is trimmed, so "  ab " counts as 2 characters: blank text closes the
                // dropdown, and with a threshold of 2 "ab" triggers the search handler while "a"
                // does neither.
                if (s.toString().trim().length() == 0)
                    dismissDropDown();
                else if (s.toString().trim().length() >= mThreshold) {
                    // A method name from the attributes takes priority over the listener; the
                    // method is looked up with a View parameter on first use, cached, and called
                    // with this field.
                    if (mSearchChangedMethodName != null) {
                        if (mSearchChangedMethod != null)
                            mSearchChangedMethod.invoke(getContext(), SuggestibleEditText.this);
                        else {
                            mSearchChangedMethod = getContext().getClass().getMethod(mSearchChangedMethodName, View.class);
                            mSearchChangedMethod.invoke(getContext(), SuggestibleEditText.this);
                        }
                    } else if (mSearchChangedListener != null)
                        mSearchChangedListener.onSearchInputChanged();
                }
            } catch (Exception e) {
                // Any failure during lookup or invocation is logged and not rethrown, so the text
                // change still completes.
                Log.w("SuggestibleEditText", "Search input handler failed", e);
            }
        }
    }

    private class DropDownItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The default fill-in looks for a child with the suggestible id inside the clicked
            // row.
            View suggestibleView = view.findViewById(com.jalmetor.mask.R.id.suggestible);

            // The ignore request is registered only when the text is replaced, so filling in a
            // chosen suggestion is not reported as new search input.
            // An external listener replaces the default fill-in rather than adding to it. The
            // dropdown is dismissed in both cases.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(parent, view, position, id); // call through to the external listener
            else if (suggestibleView != null && suggestibleView instanceof TextView) { // default logic
                setText(((TextView) suggestibleView).getText(), true);
                setSelection(length());
            }
            dismissDropDown();
        }
    }

    private class ResizePopupRunnable implements Runnable {
        @Override
        public void run() {
            // Switching to NOT_NEEDED makes isInputMethodNotNeeded true, which changes how
            // layoutDropDown handles the FILL_PARENT height case.
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            showDropDown();
        }
    }

    private class PassThroughClickListener implements OnClickListener {
        private OnClickListener mWrapped;

        @Override
        public void onClick(View v) {
            // onClickImpl runs before the wrapped listener, so a visible dropdown is laid out
            // again even when an outer listener is set.
            onClickImpl();
            if (mWrapped != null)
                mWrapped.onClick(v);
        }
    }

    /**
     * @ClassName: OnSearchInputChangedListener
     * @Description: 输入变化监听器
     */
    public interface OnSearchInputChangedListener {
        /**
         * Called from the text watcher only when no search method name was given in the
         * attributes.
         */
        void onSearchInputChanged();
    }

    /**
     * @ClassName: OnDropDownStateChangedListener
     * @Description: 下拉列表状态监听器，只关注显示事件，隐藏事件交给 onDismiss 处理
     */
    public interface OnDropDownStateChangedListener extends PopupWindow.OnDismissListener {

        /**
         * 当列表将要显示到界面上的时候触发
         */
        public void onDropDownVisible();
    }
}
