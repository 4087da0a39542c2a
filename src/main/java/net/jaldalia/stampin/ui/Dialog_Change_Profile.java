/*
 * Shows a full-screen dialog where the user edits their display name and picks a profile photo,
 * then pushes both to the server. Picking a photo goes through the system picker; onActivityResult
 * records the file path, saves a downsampled copy as the local icon file, and shows a rounded
 * version. Sending runs updateProfile on a background task, which PUTs the name and any chosen
 * image. The name is stored in the shared preferences only after the request completes without an
 * exception. The host activity must implement ProfileChangedListener and is also cast to
 * MainActivity for toasts.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.RoadImageUtil;
import net.jaldalia.stampin.widget.SoftImageButton;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * ユーザのプロファイル変更を行うダイアログです。
 */
public class Dialog_Change_Profile extends DialogFragment implements OnClickListener{
	
	/*
	 *ここにダイアログ呼び出し時に渡すプロファイルのキーをセットする
	 */
	public static String USERICON_KEY = "USERICON";
	/**
	 * Keys into getArguments(): onCreateDialog reads the name as a String and the icon as a
	 * Parcelable Bitmap. A missing icon leaves the layout's default image.
	 */
	public static String USERNAME_KEY = "USERNAME";
	
	/**
	 * Passed to startActivityForResult, but onActivityResult checks only resultCode, so any
	 * RESULT_OK reply is treated as a picked image.
	 */
	private int LOAD_REQUESTCODE = 1234;
	/**
	 * Kept because getUserName and onActivityResult find their views through this dialog rather
	 * than through a fragment view.
	 */
	private Dialog dialog;
	private SharedPreferences pref;
	/**
	 * Application context taken in onAttach; saveIconAndName uses it to open the private icon file
	 * and skips the write when it is null.
	 */
	private Context context;
	
	private ProfileChangedListener mListener;
	
	/**
	 * An empty string means no photo was picked; sendProfileToServer then sends only the name
	 * part.
	 */
	private String image_path = "";//プロフィール画像のパス

	public interface ProfileChangedListener{
		public void onProfileChanged();
	}
	
	/**
	 * A host that does not implement the listener fails fast with a ClassCastException naming the
	 * activity. The preferences and context needed later are captured here too.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			mListener = (ProfileChangedListener)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement ProfileChangedListener");
		}
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		context = activity.getApplicationContext();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, which Android requires for window
        // features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_change_profile);
		// A colour of 0 is fully transparent, so only the layout's own drawing is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		SoftImageButton button = (SoftImageButton)dialog.findViewById(R.id.user_image);
		button.setScaleType(ScaleType.CENTER);
		button.setOnClickListener(this);
		dialog.findViewById(R.id.button_send).setOnClickListener(this);

		Bundle args = getArguments();
		if(args != null){
			String name = args.getString(USERNAME_KEY);
			Bitmap icon = (Bitmap) args.getParcelable(USERICON_KEY);
			((TextView)dialog.findViewById(R.id.user_name)).setText(name);
			if(icon != null)
				((ImageView)dialog.findViewById(R.id.user_image)).setImageBitmap(icon);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.user_image){
			Intent loadIntent = new Intent(Intent.ACTION_PICK); 
			loadIntent.setType("image/*");
			startActivityForResult(loadIntent, LOAD_REQUESTCODE);
		}else if(v.getId() == R.id.button_send){
			// An empty name shows a caution toast and leaves the dialog open. The host is cast to
			// MainActivity here, so it must be one.
			if(getUserName().equals("")){
				((MainActivity)getActivity()).showToast(R.drawable.stamp345, R.string.caution_input_text);
			}else{
				// The upload runs asynchronously and the dialog closes straight away, without
				// waiting for the result.
				updateProfile();
				dismiss();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			image_path = getSelectedImagePath(data);
			ImageView userImage = ((ImageView)dialog.findViewById(R.id.user_image));
			// Both decodeUri and getSelectedImagePath read the same picked URI from data.
			Bitmap bmp = decodeUri(data.getData(), userImage.getWidth());
			// An empty name makes saveIconAndName store only the icon. It is saved before
			// rounding, so the stored JPEG is the unrounded decoded image.
			saveIconAndName(bmp, "");
			//丸まった画像にする。
			float scale = getResources().getDisplayMetrics().density;
			// Converts 50dp to pixels; at density 2.0 this gives 100, so the shown icon is a
			// 100×100 px square.
			int dp50 = (int)(50 * scale);
			bmp = createRoundedBitmap(bmp, dp50);
			userImage.setImageBitmap(bmp);
			//枠を消す。
			userImage.setBackgroundDrawable(null);
		}
	}
	
	
	private void updateProfile() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void...params) {
				// A missing id reads as 0, which is treated as not registered; false makes
				// onPostExecute show the failure toast.
				int user_id = pref.getInt("userid", 0);
				if(user_id == 0)
					return false;
				return sendProfileToServer(user_id);
			}
			@Override
			protected void onPostExecute(Boolean processing_completed) {
				// onProfileChanged is called on success and on failure alike, so the host
				// refreshes either way.
				if(!processing_completed)
					((MainActivity)mListener).showToast(R.drawable.stamp347, R.string.update_failed_message);
				mListener.onProfileChanged();
			}
		}.execute();
	}
	/*
	 * 引数で渡したuserIDのユーザ名とアイコンを更新する
	 */
	private boolean sendProfileToServer(int user_id) {
		// Only an exception counts as failure; the HTTP status and response body are never
		// checked.
		String url = "http://m.photo-board.example/users/"+ user_id + ".json";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPut put = new HttpPut(url);
		MultipartEntity entity = new MultipartEntity();
		try{
			if(!image_path.isEmpty()){
				File file = new File(image_path);
				entity.addPart("image", new FileBody(file.getAbsoluteFile()));
			}
			entity.addPart("user_name", new StringBody(getUserName()));
			put.setEntity(entity);
			httpClient.execute(put);
		}catch(Exception e){
			return false;
		}finally{
			// Runs on both the success and the failure path, releasing the client's connections
			// before the method returns.
			httpClient.getConnectionManager().shutdown();
		}
		// The local name is updated only after the PUT returned without throwing; an empty icon
		// argument leaves the icon file untouched.
		saveIconAndName(null, getUserName());
		return true;
	}
	
	private String getUserName() {
		EditText text = (EditText) dialog.findViewById(R.id.user_name);
		// Returns the field's text as typed; both branches give the same string, with "" for an
		// empty field.
		return (text.getText().toString().isEmpty())? "" : text.getText().toString();
	}
	
	private String getSelectedImagePath(Intent data) {
		Uri uri = data.getData();
		// Reads the first row's MediaStore DATA column. A null cursor yields "", and a provider
		// without that column makes getColumnIndexOrThrow throw.
		Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
		if(cursor == null)
			return "";
		cursor.moveToPosition(0);
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
	
	private Bitmap decodeUri(Uri uri, int width){
		try {
			Options options = new Options();
			//対象のビットマップのオプション(サイズ)の取得
			Options bounds_option = getOptions(uri);
			// Picks a power-of-two-style downsample for a 50dp target from the bounds measured by
			// getOptions. That needs a second open of the stream, because the first decode only
			// reads the header.
			options.inSampleSize = RoadImageUtil.calcSampleSize(bounds_option,	(int) (50 * MainActivity.density));//50とはdp数
			InputStream is = getActivity().getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the stream cannot be opened or closed; callers cope with null, since
		// createRoundedBitmap returns null and saveIconAndName skips a null icon.
		return null;
	}
	
	private Options getOptions(Uri uri){
		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeStream fills outWidth and outHeight without allocating
		// pixels, so measuring a large photo is cheap.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		try {
			is = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If the URI could not be opened, the options come back with no measured size.
		if (is != null) {
			BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return options;
	}
	
	/**
	 * Builds an image_width square in which the photo shows only inside a round-cornered mask with
	 * 100 px corner radii.
	 */
	private Bitmap createRoundedBitmap(Bitmap original_image, int image_width) {
		Bitmap newImage = null;
		if (original_image == null)
			return newImage;
		int before_w = original_image.getWidth();
		int before_h = original_image.getHeight();
		int after_w = image_width;
		int after_h = image_width;
		Bitmap clipArea = Bitmap.createBitmap(after_w, after_h,
				Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(clipArea);
		c.drawRoundRect(new RectF(0, 0, after_w, after_h), 100, 100,
				new Paint(Paint.ANTI_ALIAS_FLAG));
		newImage = Bitmap.createBitmap(after_w, after_h,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(newImage);
		Paint paint = new Paint();
		// The mask is drawn first with the default mode, then SRC_IN keeps photo pixels only where
		// the mask is opaque. Setting the mode before drawing the mask would leave the canvas
		// empty.
		canvas.drawBitmap(clipArea, 0, 0, paint);
		// The mask has already been copied into newImage, so its pixels can be released.
		clipArea.recycle();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is scaled into the square without cropping, so a 400×300 photo is
		// squeezed into 100×100 and its aspect ratio is lost.
		canvas.drawBitmap(original_image, new Rect(0, 0, before_w, before_h),
				new Rect(0, 0, after_w, after_h), paint);
		return newImage;
	}
	
	private void saveIconAndName(Bitmap icon, String name){
		Editor editor = pref.edit();
		// commit writes synchronously, which matters because this also runs from the background
		// task.
		if(!name.isEmpty()){
			editor.putString(MainActivity.MYNAME_KEY, name).commit();
		}
		if(icon != null && context != null){
			try {
				// MODE_PRIVATE replaces any earlier icon file. JPEG at quality 100 keeps detail
				// but drops transparency.
				FileOutputStream fos = context.openFileOutput(MainActivity.PROFILE_FILE_NAME, Context.MODE_PRIVATE);
				icon.compress(CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
