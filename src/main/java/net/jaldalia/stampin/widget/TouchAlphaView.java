/*
 * A plain View that dims to about 39% opacity (100/255) while touched and returns to full opacity
 * on release. onTouchEvent records the state and calls invalidate, and onDraw then applies the
 * matching alpha.
 */
package net.jaldalia.stampin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchAlphaView extends View {
	boolean touching = false;
	
    public TouchAlphaView(Context context) {
      super(context);
    }
    public TouchAlphaView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }
    @Override 
	public void onDraw(Canvas c){
	  super.onDraw(c);
	  if (touching) {
		  this.setAlpha(100 / 255f);
	  } else {
		  this.setAlpha(1f);
	  }
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) touching = true;
        else if(event.getAction() == MotionEvent.ACTION_UP) touching = false;
        
        
        invalidate();
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the later
        // ACTION_UP.
        return true;
    } 
  
}
