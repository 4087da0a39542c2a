/*
 * Shows a borderless, full-screen dialog with no title and a single text box for a review. The
 * keyboard's Done action only hides the keyboard. The send button hides the keyboard, passes the
 * typed text to the hosting activity through ReViewDialogListener, and closes the dialog. The host
 * is cast to the listener only at send time, so a host that does not implement it just sees the
 * dialog close with no callback.
 */
package net.jaldalia.stampin.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.jaldalia.stampin.R;

public class Dialog_ReView extends DialogFragment{
    private ReViewDialogListener callback;
    interface ReViewDialogListener{
        void onFinishReviewDialog(String review);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final Dialog dialog  = new Dialog(getActivity());
        // requestFeature has to run before setContentView, or the window throws, so the order of
        // these lines matters.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //タイトルを非表示
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_review);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  //背景を透明に

        final EditText review_box = (EditText)dialog.findViewById(R.id.message);
        review_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done. If no view has focus, hideSoftKeyboard returns
                // false and the editor's default Done handling runs instead.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    return hideSoftKeyboard();
                }else{
                    return false;
                }
            }
        });

        dialog.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                try{
                    String review = review_box.getText().toString();
                    // The cast runs on every click rather than once at attach. A host without the
                    // listener interface fails here, and the catch below still dismisses the
                    // dialog.
                    callback = (ReViewDialogListener)getActivity();
                    callback.onFinishReviewDialog(review);
                    dismiss();
                }catch(final ClassCastException e){
                    dismiss();
                }
            }
        });

        return  dialog;
    }

    /**
     * Asks the hosting activity, not the dialog, for its focused view and uses that view's window
     * token. Returns true only when a hide request was actually sent.
     */
    private boolean hideSoftKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view == null){
            return false;
        }else{
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return  true;
        }
    }
}
