/*
 * Shows the Google Play services error dialog for an error code taken from the fragment arguments
 * under DIALOG_ERROR. When the dialog is dismissed, it notifies an optional listener. Callers must
 * set the arguments before the dialog is created.
 */
package com.jalmetor.mask.credentials;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleErrorDialogFragment extends DialogFragment {

   public static String DIALOG_ERROR = "dialog_error";

   private DialogInterface.OnDismissListener mDismissListener;

   /**
    * Passed to getErrorDialog as the request code for any resolution activity the dialog launches.
    */
   private final int REQ_CODE_GOOGLE_PLUS_RESOLVE_ERROR = 2001;

   // ---------------------------------------------------------------------------------------------

   @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // getArguments must be non-null here; Bundle.getInt returns 0 when the DIALOG_ERROR key is
      // missing.
      int errorCode = getArguments().getInt(DIALOG_ERROR);
      return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                                                                errorCode,
                                                                REQ_CODE_GOOGLE_PLUS_RESOLVE_ERROR);
   }

   // ---------------------------------------------------------------------------------------------

   public void setDismissListener(DialogInterface.OnDismissListener mDismissListener) {
      this.mDismissListener = mDismissListener;
   }

   // ---------------------------------------------------------------------------------------------

   @Override public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);

      // The listener is optional; if none was set, dismissal only runs the framework handling.
      if (mDismissListener != null) {
         mDismissListener.onDismiss(dialog);
      }
   }
}
