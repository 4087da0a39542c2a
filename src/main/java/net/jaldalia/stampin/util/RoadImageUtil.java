/*
 * Loads images from URLs or app resources into bitmaps, shrinking them by an integer sample size
 * (source width divided by display width), and masks them into rounded squares or circles. Three
 * AsyncTask inner classes fetch, decode and mask off the UI thread and store the result in
 * BitmapCache. Back on the UI thread, each sets the bitmap only if the ImageView's tag still
 * equals the tag captured when the task was built, so a view reused for another item never gets a
 * late image. Reading bounds with getOptions and then decoding with decodeBmpFromUrl opens the URL
 * twice. getByteArrayFromURL reads a whole HTTP GET response into memory.
 */
package net.jaldalia.stampin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.jaldalia.stampin.ui.BitmapCache;
import net.jaldalia.stampin.ui.MainActivity;

public class RoadImageUtil {
	/**
	 * UrlからInputStreamを取り出し,これをbitmapに格納する
	 * BitmapFactory.Optionsはメモリを気にするので
	 *
	 */
	public Bitmap decodeBmpFromUrl(String urlString, int view_w, int image_w){
		// getInputStream gives null when the URL is malformed or cannot be opened, so the stream
		// handed to the decoder may be null.
		InputStream inputStream = getInputStream(urlString);

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPurgeable = true; //これは重要だと思う
	    // RGB_565 stores 2 bytes per pixel and no alpha, half the size of ARGB_8888.
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    // Integer division: image 1000 px shown at 300 px gives 3; a view wider than the image
	    // gives 0, which BitmapFactory treats as 1.
	    if (view_w != 0) options.inSampleSize = image_w / view_w; //表示幅が0でない場合

	    try {
	    	return BitmapFactory.decodeStream(inputStream, null, options);
	    } finally {
	    	// The finally block closes the stream whether decoding returns or throws; a failure to
	    	// close is ignored.
	    	try {
	    		if (inputStream != null) inputStream.close();
	    	} catch (IOException e) {
	    	}
	    }
	}

	/**
	 * 内容 : UrlからInputStreamを生成
	 */
	public static InputStream getInputStream(String urlString){
	    // Stays null unless openStream succeeds, so both failure branches return null instead of
	    // throwing.
	    InputStream inputStream = null;

	    try {
	    	URL imageUrl = new URL(urlString);
	    	inputStream = imageUrl.openStream();
	    } catch (MalformedURLException e) {
	    } catch (IOException e) { 
	    }

	    return inputStream;

	}

	/**
	 * リソースからBitmapを生成
	 * view_w : 画像の表示幅, image_w : 画像の幅
	 * 
	 */
	public Bitmap decodeBitmapFromResource(Resources resources, int resId, int view_w, int image_w){
		Bitmap bitmap;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPurgeable = true;
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    // Same integer rule as decodeBmpFromUrl; image_w comes from the caller and is not read
	    // from the resource.
	    if (view_w != 0) options.inSampleSize = image_w / view_w; //表示幅が0でない場合

	    bitmap = BitmapFactory.decodeResource(resources, resId, options);
	    return bitmap;
	}

	/**
	 * 内容 : メモリ負荷はヒープを見て実測する
	 * @return boolean : trueならメモリが80%を越えてる
	 */
	public static boolean checkIsMemoryLow() {
		Runtime runtime = Runtime.getRuntime();
		long totalMemoryNative = Debug.getNativeHeapAllocatedSize();
		long usedMemoryFromJava = runtime.totalMemory()-runtime.freeMemory();
		// Native heap bytes plus Java heap in use, compared below against 80% of the Java heap
		// limit only.
		long usedMemory = totalMemoryNative+usedMemoryFromJava;
		boolean is_low_memory = false;

		// Example: maxMemory 64 MB gives a limit of 51.2 MB; 30 MB native plus 25 MB Java is 55
		// MB, so this returns true.
		if (usedMemory > runtime.maxMemory() * 0.8) {
			is_low_memory = true;
			Log.v("checkIsMemoryLow", "memory over.");
		}
		return is_low_memory;
	}
    
    
	/**
	 * 内容 : 画像の四隅を削除したImageを取り出す
	 * 入力 : 元画像, 四隅の丸まり度合(90)など
	 * 出力 : 四隅丸まり済み
	 */
	public Bitmap createRoundedSquareImage(Bitmap original_image, int round_angle) {
		Bitmap newImage= null;
		if (original_image == null) {
			return null;
		}

		// Output has the same size as the input, so source and destination rectangles below are
		// identical.
		int before_w = original_image.getWidth();
		int before_h = original_image.getHeight();
		int after_w = original_image.getWidth();
		int after_h = original_image.getHeight();

		// 描画領域作る
		Bitmap clipArea = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// 角丸を書き込む
		Canvas c = new Canvas(clipArea);
		// round_angle is used as both the x and y corner radius, in pixels.
		c.drawRoundRect(new RectF(0, 0, after_w, after_h), round_angle, round_angle, new Paint(Paint.ANTI_ALIAS_FLAG));

		// 描画領域作る
		newImage = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// Paint
		Canvas canvas = new Canvas(newImage);
		Paint paint   = new Paint();

		// 描画
		canvas.drawBitmap(clipArea, 0, 0, paint);
		clipArea.recycle();
		// SRC_IN keeps source pixels only where the destination has alpha, so the corners outside
		// the mask stay transparent; ARGB_4444 is used because it has an alpha channel.
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		// ビットマップ描画 
		canvas.drawBitmap(original_image, new Rect(0, 0, before_w, before_h), new Rect(0, 0, before_w, before_h), paint);

		return newImage;

	}
	
	/**
	 * 内容 : 画像を円形に切り抜く
	 * 入力 : 元画像, 出力画像の幅
	 * 出力 : 円形ImageViewに
	 */
	public static Bitmap createRoundedBitmap(Bitmap original_image, int image_width) {
		Bitmap newImage= null;
		if (original_image == null) {
			return null;
		}

		int before_w = original_image.getWidth();
		int before_h = original_image.getHeight();
		// The output is a square of image_width pixels, and the whole source is scaled into it, so
		// a non-square source is stretched.
		int after_w = image_width;
		int after_h = image_width;

		// 描画領域作る
		Bitmap clipArea = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// 角丸を書き込む
		Canvas c = new Canvas(clipArea);
		// The 100 px radius is clamped to half the side, so widths up to 200 px give a circle and
		// wider outputs give a rounded square.
		c.drawRoundRect(new RectF(0, 0, after_w, after_h), 100, 100, new Paint(Paint.ANTI_ALIAS_FLAG));

		// 描画領域作る
		newImage = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444);
		// Paint
		Canvas canvas = new Canvas(newImage);
		Paint paint   = new Paint();

		// 描画
		canvas.drawBitmap(clipArea, 0, 0, paint);
		clipArea.recycle();
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		// ビットマップ描画 
		canvas.drawBitmap(original_image, new Rect(0, 0, before_w, before_h), new Rect(0, 0, after_w, after_h), paint);

		return newImage;

	}


	/**
	 * Urlから画像の本体を取得せずBitmapFactory.Optionsを取得
	 * このOptionsは画像の縮小化に必要
	 * @see BitmapFactory#decodeStream(InputStream, Rect, BitmapFactory.Options)
	 */
	public BitmapFactory.Options getOptions(String urlString){
		InputStream inputStream = getInputStream(urlString);

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// inJustDecodeBounds fills outWidth and outHeight without allocating pixels; the decode
    	// result is discarded.
    	options.inJustDecodeBounds = true;

    	BitmapFactory.decodeStream(inputStream, null, options);
    	try {
    		if (inputStream != null) inputStream.close();
    	} catch (IOException e) {
    	}

		return options;

	}


    /**
     * 入力     : リソースID
     * 出力     : BitmapFactory.Options データ構造
     *
     */
    public static BitmapFactory.Options getOptions(Context context, int resource_id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        // Bounds only; the returned options carry the resource's size for calcSampleSize.
        BitmapFactory.decodeResource(context.getResources(), resource_id, options);
        return options;
    }

    /**
     * 入力     : BitmapFactory.Options, 表示幅
     * 出力     : inSampleSize-Int
     */
    public static int calcSampleSize(BitmapFactory.Options options, int view_w) {
        int samplesize = 1;
        // Example: outWidth 800 and view_w 200 give 4; view_w 0 keeps 1; a view wider than the
        // image gives 0.
        if (view_w != 0) samplesize = options.outWidth / view_w; //表示幅が0でない場合
        return samplesize;
    }

    
//------------------------------------------------------------------------------
// Task
//------------------------------------------------------------------------------    
    public class ImageRoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String tag;

        public ImageRoadTask(ImageView imageView) {
            this.imageView = imageView;
            // The view must already carry a tag; a null tag throws here.
            tag = imageView.getTag().toString(); //非同期処理注意のため
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // Bounds are read before the cache lookup, so a cache hit still opens the URL once.
            BitmapFactory.Options options = getOptions(url[0]);
            Bitmap image = BitmapCache.getBitmap(url[0]);
            if (image == null) {
            	// Target width is one fifth of disp_w; with 1080 it is 216, and a 1000 px image
            	// gets sample size 4.
            	int view_w = MainActivity.disp_w / 5;
                image = decodeBmpFromUrl(url[0], view_w, options.outWidth);
                BitmapCache.putBitmap(url[0], image);
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap imageBitmap) {
            // 非同期処理注意
            if (tag.equals(imageView.getTag()) && imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
            }
        }
    }
    
    public class ItemImageRoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String tag;
        private int view_w;
        /**
         * Source image width supplied by the caller and used as image_w without reading the
         * bounds.
         */
        private int width;
        private int round_angle;

        public ItemImageRoadTask(ImageView imageView, int view_w, int width, int round_angle) {
            this.imageView = imageView;
            tag = imageView.getTag().toString(); //非同期処理注意のため
            this.view_w = view_w;
            this.width = width;
            this.round_angle = round_angle;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
        	Bitmap rounded_image = null;

        	// When memory is low the whole cache is dropped and null is returned, so nothing is
        	// shown for this URL.
        	if (checkIsMemoryLow()) {
	    		BitmapCache.clear();
	    	} else {
                Bitmap image = decodeBmpFromUrl(url[0], view_w, width);
                if (image != null) {
                	// Only a successfully decoded image is masked and cached.
                	rounded_image = createRoundedSquareImage(image, round_angle);
                	BitmapCache.putBitmap(url[0], rounded_image);
                }
	    	}
            return rounded_image;
        }

        @Override
        protected void onPostExecute(Bitmap imageBitmap) {
            // 非同期処理注意
            if (tag.equals(imageView.getTag()) && imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
            }
        }
    }
    
    public class UserImageRoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String tag;
        /**
         * Size in dp; the constructor scales it by density, so density 3.0 gives 150 px.
         */
        int image_width = 50;
        int imageView_width;

        public UserImageRoadTask(ImageView imageView) {
            this.imageView = imageView;
            // Clearing the view first keeps the previous user's image from showing while this one
            // loads.
            imageView.setImageBitmap(null);
            tag = imageView.getTag().toString(); //非同期処理注意のため
            imageView_width = (int) (image_width * MainActivity.density);
        }

        @Override
        protected Bitmap doInBackground(String... url) {
        	Bitmap rounded_image = null;

        	// Under low memory this task returns null without clearing the cache, so the view
        	// stays empty.
        	if (checkIsMemoryLow()) {
	    	} else {
                Bitmap image = decodeBmpFromUrl(url[0], imageView_width, getOptions(url[0]).outWidth);
                // At 150 px the 100 px corner radius is clamped to 75, so the result is a circle.
                rounded_image = createRoundedBitmap(image, imageView_width);
            	BitmapCache.putBitmap(url[0], rounded_image);
	    	}
           
            return rounded_image;
        }

        @Override
        protected void onPostExecute(Bitmap rounded_image) {
            // 非同期処理注意
            if (tag.equals(imageView.getTag()) && rounded_image != null) {
            	imageView.setImageBitmap(rounded_image);
            }
        }
    }
    
    public static byte[] getByteArrayFromURL(String strUrl) {

        ByteArrayOutputStream baOutputStream = null;
        byte[] byteArray = null;
        // Response is copied in 1 KB chunks into a growing in-memory buffer.
        byte[] buffer = new byte[1024];
        InputStream is = null;
        HttpURLConnection http = null;



        try {
            URL url = new URL(strUrl);   // URLオブジェクトの生成＆URL指定
            http = (HttpURLConnection) url.openConnection();    // 接続を開く
            http.setRequestMethod("GET");   // GETメソッドを指定
            http.connect(); // リクエストを送る
            is = http.getInputStream(); // データの取得用ストリームを開く
            baOutputStream = new ByteArrayOutputStream();

            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = is.read(buffer)) > 0) {
                baOutputStream.write(buffer, 0, len);
            }
            byteArray = baOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();


        } finally {
            try {
                // The connection is released, then both streams are closed, whether or not the
                // read succeeded.
                if (http != null) http.disconnect();
                if (is != null) is.close();
                if (baOutputStream != null) baOutputStream.close();
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }

        return byteArray;
    }
    
    
    

}
