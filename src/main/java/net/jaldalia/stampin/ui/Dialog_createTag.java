/*
 * Lets the user type comma-separated tags, with autocomplete suggestions from
 * AutoCompUtil.TAG_COMP_LIST, and returns them to the host as a string array when send is pressed.
 * Picking a suggestion or pressing Enter rebuilds the field so each tag is covered by an
 * ImageSpan. The span shows a bitmap snapshot of a styled TextView, which gives chip-like visuals
 * while the text itself stays plain "tag,tag,". The host is captured as TagCompleteListener in
 * onAttach, before onCreateDialog runs, and the send button uses that stored reference.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.AutoCompUtil;

public class Dialog_createTag extends DialogFragment{
    private TagCompleteListener mCallback;
    public interface TagCompleteListener{
        public void returnTags(String[] tags);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // If the activity does not implement TagCompleteListener, mCallback stays null and the
            // dialog is dismissed.
            mCallback = (TagCompleteListener)activity;
        }catch(final ClassCastException e){
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final Dialog dialog  = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //タイトルを非表示
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_create_tag);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  //背景を透明に

        final AutoCompleteTextView tag_edit = (AutoCompleteTextView) dialog.findViewById(R.id.edit_tag);

        ArrayAdapter<String> autocompAdapter = new ArrayAdapter<>(getActivity(), R.layout.search_comp_back, AutoCompUtil.TAG_COMP_LIST);
        tag_edit.setAdapter(autocompAdapter);
        // A threshold of 1 shows suggestions after the first typed character.
        tag_edit.setThreshold(1);
        tag_edit.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: "cat,dog" splits into ["cat","dog"]. Because String.split drops
                // trailing empty strings, a field already ending in "cat,dog," gives the same two
                // tags, so rebuilding does not add empty chips.
                String[] tag_list = tag_edit.getText().toString().split(",");

                SpannableStringBuilder sb = new SpannableStringBuilder();
                for(int i = 0; i < tag_list.length; i++) {
                    TextView tv = createTagTextView(tag_list[i]);

                    BitmapDrawable bd = (BitmapDrawable) convertViewToDrawable(tv);
                    bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                    sb.append(tag_list[i] + ",");
                    // The span covers the tag but not its comma. Appending "cat," makes the length
                    // 4, so the span is 0..3. Appending "dog," makes it 8, so the span is 4..7.
                    sb.setSpan(new ImageSpan(bd), sb.length() - tag_list[i].length() - 1, sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tag_edit.setText(sb);

                // Puts the caret after the final comma so typing continues as a new tag after the
                // rebuilt text.
                tag_edit.setSelection(sb.length());
            }
        });
        // Runs the same rebuild as choosing a suggestion, but only on the key-down of Enter.
        // Returning true there consumes the key, while key-up events and other keys return false
        // and pass through.
        tag_edit.setOnKeyListener(new AdapterView.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        String[] tag_list = tag_edit.getText().toString().split(",");

                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        for(int i = 0; i < tag_list.length; i++) {
                            TextView tv = createTagTextView(tag_list[i]);

                            BitmapDrawable bd = (BitmapDrawable) convertViewToDrawable(tv);
                            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                            sb.append(tag_list[i] + ",");
                            sb.setSpan(new ImageSpan(bd), sb.length() - tag_list[i].length() - 1, sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        tag_edit.setText(sb);

                        tag_edit.setSelection(sb.length());

                        flag = true;
                    }
                }
                return flag;
            }
        });

        dialog.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String tagString = tag_edit.getText().toString();
                // Spans do not change the string, so tags come back as typed: "cat,dog," gives
                // ["cat","dog"], and an empty field gives a one-element array holding "".
                mCallback.returnTags(tagString.split(","));
                dismiss();
            }
        });

        return  dialog;
    }

    /**
     * A DynamicDrawableSpan that draws the tag_back drawable with its bounds fixed at 100 by 100
     * pixels, whatever the text it covers.
     */
    private class BubbleSpan extends DynamicDrawableSpan{
        private Context context;

        public BubbleSpan(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable() {
        /* Drawable 인스턴스를 리턴하는 부분을 커스터마이징하면 된다. */
            Drawable d = context.getResources().getDrawable(R.drawable.tag_back);
            d.setBounds(0, 0, 100, 100);
            return d;
        }
    }

    /**
     * Builds an off-screen chip: white text at 20 sp on tag_back, with ic_action_previous_item on
     * the right. It is only ever rendered to a bitmap, never added to a layout.
     */
    private TextView createTagTextView(String text){
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextSize(20);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(R.drawable.tag_back);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_previous_item, 0);
        return  tv;
    }

    /**
     * Measures with UNSPECIFIED so the view takes its natural size, then lays it out at that size,
     * since an unlaid view has zero width and height. It then draws the view into a bitmap. The
     * drawable returned wraps a mutable ARGB_8888 copy of the view's drawing cache. The return
     * type is Object, so callers cast it to BitmapDrawable.
     */
    public Object convertViewToDrawable(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        // The copy above keeps its own pixels, so the cache can be released here without affecting
        // the returned drawable.
        view.destroyDrawingCache();
        return new BitmapDrawable(viewBmp);
    }
}
