/*
 * An ImageView that turns every bitmap given to setImageBitmap into a 100 by 100 pixel circle, and
 * that animates on press and release like SoftImageButton. The override sends each bitmap through
 * the static createRoundedBitmap before storing it. A null bitmap passes through as null and
 * clears the view.
 */
package net.jaldalia.stampin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.jaldalia.stampin.R;

public class UserImageView extends ImageView {
	private final Animation press_anim;
	private final Animation click_anim;
	
    public UserImageView(Context context) {
        super(context);
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);
        
    }

    public UserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);
        
        
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        press_anim = AnimationUtils.loadAnimation(context, R.anim.button_press_anim);
        click_anim = AnimationUtils.loadAnimation(context, R.anim.click_anim);

    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	// The view stores a new ARGB_4444 copy, never the caller's bitmap, at a fixed pixel size
    	// whatever the view's measured size or screen density.
    	super.setImageBitmap(createRoundedBitmap(bm));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch(event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        		startAnimation(press_anim);
        		break;

            case MotionEvent.ACTION_UP:
                startAnimation(click_anim);
                break;

        }
        
        return super.onTouchEvent(event);
    }

    /**
	 * 画像を100x100の円形に切り抜く
	 */
	static public Bitmap createRoundedBitmap(Bitmap original_image) {
		Bitmap newImage= null;
		if (original_image == null) {
			return null;
		}

		int before_w = original_image.getWidth();
		int before_h = original_image.getHeight();
		
		// With a 100 px side, the 100 px corner radius is clamped to 50, so the mask is a full
		// circle.
		int after_w = 100;
		int after_h = 100;

		// 描画領域作る
		Bitmap clipArea = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// 角丸を書き込む
		Canvas c = new Canvas(clipArea);
		c.drawRoundRect(new RectF(0, 0, after_w, after_h), 100, 100, new Paint(Paint.ANTI_ALIAS_FLAG));

		// 描画領域作る
		newImage = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// Paint
		Canvas canvas = new Canvas(newImage);
		Paint paint   = new Paint();

		// 描画
		canvas.drawBitmap(clipArea, 0, 0, paint);
		// The mask can be recycled once it has been drawn into newImage; only its alpha there is
		// used by SRC_IN.
		clipArea.recycle();
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		// ビットマップ描画 
		canvas.drawBitmap(original_image, new Rect(0, 0, before_w, before_h), new Rect(0, 0, after_w, after_h), paint);

		return newImage;

	}

}
