/*
 * Shows a full-screen, non-cancelable disclaimer that asks whether the app may use location and
 * passes the answer to a LocationAccessDisclaimerResponseListener. The view is inflated in
 * onCreateDialog, then filled and hidden in onActivityCreated. In onStart it is revealed, either
 * after the underlying activity has been blurred into the background view or at once when there is
 * no window or blurring throws. Revealing also slides the mask image back from its offset start,
 * and dismissal drops the binding and the listener.
 */
package com.jalmetor.mask.location.guides

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.jalmetor.mask.R
import com.jalmetor.mask.databinding.LocationAccessDisclaimerBinding
import com.jalmetor.mask.util.media.BlurUtil

class LocationAccessDisclaimerDialogFragment : DialogFragment() {
    private var _binding: LocationAccessDisclaimerBinding? = null
    private val binding get() = _binding!!
    private var listener: LocationAccessDisclaimerResponseListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user must answer with a button, because back presses and outside taps do not dismiss
        // the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds the dialog on the activity's parent when there is one, otherwise on the
        // fragment's own context.
        val context: Context = activity?.parent?: requireContext()

        val dialog = Dialog(context, R.style.NonFloatingDimDisabledFullscreenDialog)
        dialog.setContentView(createAndInitDialogView(context))
        return dialog
    }

    private fun createAndInitDialogView(context: Context): View {
        _binding = LocationAccessDisclaimerBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        configureViews()
        // Content stays invisible until showDialog runs.
        updateDialogVisibility(false)
    }


    private fun configureViews() {
        binding.apply {
            maskImage.apply {
                val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                // The start offset equals the image's own size plus its margin, e.g. width 100 and
                // marginEnd 16 give translationX 116, and showDialog animates both offsets back to
                // 0.
                translationX = (layoutParams.width + layoutParams.marginEnd).toFloat()
                translationY = (-(layoutParams.height + layoutParams.topMargin)).toFloat()
            }
            disclaimer.apply {
                // Before Android 10 the text has four paragraphs, and from Android 10 on a fifth
                // is inserted before the final question.
                val bgText = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    getString(R.string.at_mask_we_understand_why_you_might_not_want_to_share_location) +
                            "\n\n" + getString(R.string.if_you_have_no_interest_in_place_based_messaging) +
                            "\n\n" + getString(R.string.if_city_networking_does_interest_you) +
                            "\n\n" + getString(R.string.would_you_like_to_give_mask_access_to_your_location)

                } else {
                    // With Android 10, access can be granted only while the app is in the foreground or can be granted all the time
                    // (in the background as well). Alert in advance about this.
                    getString(R.string.at_mask_we_understand_why_you_might_not_want_to_share_location) +
                            "\n\n" + getString(R.string.if_you_have_no_interest_in_place_based_messaging) +
                            "\n\n" + getString(R.string.if_city_networking_does_interest_you) +
                            "\n\n" + getString(R.string.foreground_vs_background_access_explanation) +
                            "\n\n" + getString(R.string.would_you_like_to_give_mask_access_to_your_location)
                })
                text = bgText
                // Lets the long text scroll inside its view.
                movementMethod = ScrollingMovementMethod()
            }

            // The choice goes to the listener before dismiss, because onDismiss clears the
            // listener.
            bttnNegative.setOnClickListener {
                listener?.allowAccess(false)
                dismiss()
            }

            bttnPositive.setOnClickListener {
                listener?.allowAccess(true)
                dismiss()
            }
        }
    }


    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            if (dialog!!.window != null && dialog!!.window!!.decorView != null) {
                // Blurs and reveals 50 ms after start, and without a window or decor view the
                // dialog is revealed unblurred right away.
                dialog!!.window!!.decorView.postDelayed( {prepareForVisibility()}, 50)
            } else {
                showDialog()
            }
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After this the binding getter throws, so views must not be touched once the dialog is
        // dismissed.
        _binding = null
        listener = null
    }


    /**
     * Without a listener the buttons only dismiss the dialog.
     */
    fun setListener(listener: LocationAccessDisclaimerResponseListener) {
        this.listener = listener
    }


    private fun prepareForVisibility() {
        try {
            // The dialog is revealed whether or not blurring reports completion.
            BlurUtil.createUnderlyingBlurredActivityImage(requireActivity(), binding.background, 12, object: BlurUtil.BlurCompletionListener {
                override fun onComplete(complete: Boolean) {
                    showDialog()
                }
            })
        } catch (ex: Exception) {
            // Any exception while starting the blur still reveals the dialog without it.
            showDialog()
        }
    }


    private fun showDialog() {
        updateDialogVisibility(true)
        binding.maskImage.animate().setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .translationX(0f)
            .translationY(0f)
    }


    /**
     * Toggles the background view's parent, so everything inside it appears or hides together.
     */
    private fun updateDialogVisibility(show: Boolean) {
        (binding.background.parent as View).visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
}
