/*
 * Builds a dialog with no title, on a transparent background, with two buttons. The write button
 * asks the host activity to show its review box, and the close button only dismisses.
 */
package net.jaldalia.stampin.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import net.jaldalia.stampin.R;

/*
 * Offers to write a review (the activity shows the review box) or to close.
 */
public class Dialog_review_choices extends DialogFragment {
    /**
     * The host activity must implement this; the write button casts getActivity() to it.
     */
    interface ReviewChoiceDialogListener {
        void showReviewBox();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_review_choices);
        // Colour 0 is fully transparent, so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dialog.findViewById(R.id.review_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReviewChoiceDialogListener) getActivity()).showReviewBox();
                // Dismissed after the callback, so the activity's review box takes over from the
                // dialog.
                dismiss();
            }
        });
        dialog.findViewById(R.id.review_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }
}
