/*
 * An ImageView that plays a click animation each time a finger lifts and reports every touch as
 * handled.
 */
package net.jaldalia.stampin.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.jaldalia.stampin.R;

public class TouchableImageView extends ImageView {
	boolean touching = false;
	Drawable image;
	Rect rect;
    Context context;

    public TouchableImageView(Context context) {
      super(context);
      this.context = context;
      // Only the single-argument constructor sets image and rect; views inflated from XML keep
      // both null.
      image = getResources().getDrawable(R.drawable.ic_launcher);
      rect = new Rect(200, 200, 300, 300);
    }
    public TouchableImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(event.getAction() == MotionEvent.ACTION_UP) {
  		  // The animation is loaded fresh on every release.
  		  Animation click_anim = AnimationUtils.loadAnimation(
	              context, R.anim.click_anim);
  		  this.startAnimation(click_anim);
        }
        super.onTouchEvent(event);
        // Returns true whatever the superclass returns, so the view keeps getting the rest of the
        // gesture through ACTION_UP.
        return true;
    } 
  
}
