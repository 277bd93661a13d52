/*
 * Shows a toolbar subtitle that can end in a small drop-down arrow image. presentSubtitle first
 * cancels any pending retry and sets the plain text. When the arrow is wanted but the subtitle
 * view has no measured width yet, it posts itself to run again later. Otherwise it shortens the
 * text to leave room for the arrow and appends the arrow as an image span.
 */
package com.jalmetor.mask.widgets

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.jalmetor.library.utils.Util
import com.jalmetor.mask.R
import com.jalmetor.mask.util.ActivityUtil
import com.jalmetor.mask.util.media.DrawableUtil

class DropdownSubtitlePresenter {
    /**
     * Holds the latest pending retry. A posted runnable reads this field when it runs, so clearing
     * or replacing it makes older posts do nothing or run the newest retry.
     */
    var scheduledPresentation: (() -> Unit)? = null
    var subtitle: String? = null

    fun presentSubtitle(toolbar: Toolbar, dropDownShown: Boolean) {
        removeScheduledPresentation()
        toolbar.subtitle = subtitle
        val subtitleTextView = ActivityUtil.findToolbarTextView(toolbar, toolbar.subtitle)
        // Stops after the plain text has been set, so a null subtitle simply clears the toolbar's
        // subtitle.
        if (subtitle == null || subtitleTextView == null) {
            return
        }
        toolbar.setClickable(dropDownShown)

        val titleLayoutParams = subtitleTextView.layoutParams
        // Forces the subtitle view to full width, so the width read below for shortening spans the
        // toolbar's space and not just the current text.
        if (titleLayoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            titleLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            subtitleTextView.layoutParams = titleLayoutParams
        }

        if (dropDownShown && !TextUtils.isEmpty(toolbar.subtitle)) {
            if (subtitleTextView.measuredWidth == 0) {
                // Not laid out yet, retry once the toolbar has been measured
                schedulePresentation(toolbar, dropDownShown)
            } else {
                val dropdownDrawableSize = 11
                val descriptionMarginWidth = 7 + dropdownDrawableSize
                // The margin is 7 + 11 = 18. If the view is 300 px wide and Util.dpToPx gives 54
                // for 18, the text is cut to fit 246 px.
                val shortenedDescriptionWidth =
                    subtitleTextView.width - Util.dpToPx(descriptionMarginWidth.toFloat())
                val shortenedDescription = TextUtils.ellipsize(
                    subtitle,
                    subtitleTextView.paint,
                    shortenedDescriptionWidth.toFloat(),
                    TextUtils.TruncateAt.END
                )
                val builder: SpannableStringBuilder =
                    SpannableStringBuilder(shortenedDescription)
                val dropdownDrawable: Drawable? = DrawableUtil.createTintedDrawable(
                    toolbar.getContext(),
                    R.drawable.ic_arrow_drop_down,
                    Color.parseColor("#cccccc"),
                    dropdownDrawableSize,
                    dropdownDrawableSize
                )
                val descriptionLength = shortenedDescription.length
                //使用空格填充
                builder.insert(descriptionLength, "   ")
                // For a shortened text of length 7, the padded text has length 10. The arrow
                // covers offsets 9 to 10, which is the last of the three spaces.
                val dropdownSpanStart = descriptionLength + (2)
                val dropdownSpanEnd = dropdownSpanStart + 1
                val descriptionSpan = ImageSpan(dropdownDrawable, ImageSpan.ALIGN_BASELINE)
                builder.setSpan(
                    descriptionSpan, dropdownSpanStart, dropdownSpanEnd, 0
                )
                toolbar.subtitle = builder
            }
        }
    }

    private fun schedulePresentation(toolbar: Toolbar, dropDownShown: Boolean) {
        scheduledPresentation = { presentSubtitle(toolbar, dropDownShown) }
        toolbar.post { scheduledPresentation?.invoke() }
    }

    private fun removeScheduledPresentation() {
        scheduledPresentation = null
    }
}
