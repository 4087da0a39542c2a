/*
 * An ImageButton that plays a press animation when a finger goes down and a click animation when
 * it lifts. Each constructor loads both animations once, so every touch reuses the same instances.
 * Every event then goes to ImageButton, so click listeners and pressed state work as usual.
 */
package net.jaldalia.stampin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import net.jaldalia.stampin.R;

public class SoftImageButton extends ImageButton {
	private final Animation press_anim;
	private final Animation click_anim;
	
    public SoftImageButton(Context context) {
        super(context);
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);
        
    }

    public SoftImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);

    }

    public SoftImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Other actions such as move or cancel start no animation, so a cancelled press leaves the
        // press animation to finish on its own.
        switch(event.getAction()){
        	case MotionEvent.ACTION_DOWN: 
        		startAnimation(press_anim);
        		break;

            case MotionEvent.ACTION_UP:
                startAnimation(click_anim);
                break;

        }
        
        // Returning the superclass result keeps click handling and focus behaviour unchanged.
        return super.onTouchEvent(event);
    }

    

}
