/*
 * Settings screen that loads the current user's name and picture from the server, lets the user
 * rename themselves or pick a new picture, stores the notification toggle, opens the Facebook
 * login screen and sends written reviews. Network work runs in AsyncTasks: initUserInfo fills the
 * views, while updateProfile wraps sendNewProfile and, on success, copies a name change into local
 * preferences through profileInLocale. The is_name_changed flag is shared by the text watcher, the
 * Done action and these tasks, so only real edits are uploaded. A rightward swipe seen in
 * dispatchTouchEvent, the home button and back all close the screen with the same slide-out
 * animation.
 */
package net.jaldalia.stampin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.FBLoginActivity;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActionBarActivity implements View.OnClickListener, 
						Dialog_ReView.ReViewDialogListener, Dialog_review_choices.ReviewChoiceDialogListener{

	/**
	 * Preference key for the notification toggle; it is read here with a default of true, so
	 * notifications count as on until the user turns them off.
	 */
	public static final String GCM_ONOFF_KEY="GCM_ONOFF_KEY";
	private static final String PRIVACY_LINK="http://www.stampsite.example/privacy";
	private static final String TERMS_LINK="http://www.stampsite.example/terms";

	/**
	 * Selector passed to updateProfile and sendNewProfile: 1 sends the text as the user_name part,
	 * 2 sends the file at the given path as the image part, and any other value makes
	 * sendNewProfile return false without a request.
	 */
	private static final int FLG_UPDATE_NAME=1;
	private static final int FLG_UPDATE_PROFILE_IMAGE=2;
	/**
	 * Request code for the image picker started in onClick and matched in onActivityResult.
	 */
	static final int LOAD_REQUESTCODE=5555;


	/* Screen Sliding gesture */
	private float startTouchX,nowTouchX;
	/**
	 * Minimum rightward travel, in raw touch pixels between down and up, that counts as a closing
	 * swipe.
	 */
	private float adjust=120;
	/**
	 * Set by any text change in the name field and cleared when the server name is loaded or an
	 * update succeeds, so pressing Done without editing sends nothing.
	 */
	private boolean is_name_changed=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// initUserInfo only starts an AsyncTask, so this catch covers failures in starting it;
		// network failures are reported from the task itself.
		try {
			initUserInfo();
		}catch(Exception e) {
			Toast.makeText(getApplicationContext(),"Network Error..\n Try again!!",Toast.LENGTH_SHORT).show();
		}
		findViewById(R.id.policy_link).setOnClickListener(this);
		findViewById(R.id.terms_link).setOnClickListener(this);
		findViewById(R.id.userImage).setOnClickListener(this);
		final EditText edit_name=(EditText)findViewById(R.id.userName);
		edit_name.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}
			@Override
			public void afterTextChanged(Editable s) {
				is_name_changed=true;

			}
		});
		edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled=true;
				// Only the Done action is consumed; returning false for other actions leaves them
				// to default handling.
				if(actionId==EditorInfo.IME_ACTION_DONE){
					hideSoftKeyboard();
					// A failed upload leaves is_name_changed true, so pressing Done again retries.
					if(is_name_changed)
						updateProfile(FLG_UPDATE_NAME,v.getText().toString());
				}
				else
					handled=false;
				return handled;
			}
		});
		edit_name.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==true)
					edit_name.setCursorVisible(true);
				else
					edit_name.setCursorVisible(false);
			}

		});

		ToggleButton gcm_toggle=(ToggleButton)findViewById(R.id.gcm_switch);
		// Each change is committed synchronously to the default preferences.
		gcm_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor=pref.edit();
				editor.putBoolean(GCM_ONOFF_KEY, isChecked);
				editor.commit();
			}
		});
		// The listener is already attached, so if the stored value differs from the button's
		// current state, setChecked fires it and writes the same value back.
		boolean gcm_boolean=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(GCM_ONOFF_KEY, true);
		gcm_toggle.setChecked(gcm_boolean);
		ToggleButton fblogin_toggle=(ToggleButton)findViewById(R.id.fblogin_switch);
		// A click listener rather than a checked listener: the tap only opens the login screen,
		// and onResume resets the checked state from the real session.
		fblogin_toggle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),FBLoginActivity.class);
				startActivity(intent);			
			}
		});
		findViewById(R.id.review_box).setOnClickListener(this);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		getSupportActionBar().setIcon(R.drawable.transparent_icon);
		getSupportActionBar().setTitle(R.string.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.page_in,R.anim.page_right_out);
			handled=true;
			break;
		default:handled=super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * Runs each time the screen returns, including after the login screen finishes, so the toggle
	 * shows whether a session is open rather than the user's last tap.
	 */
	protected void onResume(){
		super.onResume();
		ToggleButton fblogin_toggle=(ToggleButton)findViewById(R.id.fblogin_switch);
		fblogin_toggle.setChecked(isLoggedIn());
	}
	private boolean hideSoftKeyboard(){
		InputMethodManager inputManager=(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view=this.getCurrentFocus();
		boolean keyboard_flg=false;
		if(view==null) 	keyboard_flg=false;
		else {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			keyboard_flg=true;
		}
		return keyboard_flg;
	}
	/**
	 * Builds a short, centered toast from the custom toast layout with the given image and string
	 * resources.
	 */
	private void showToast(int image_resId,int str_id){
		LayoutInflater inflater=getLayoutInflater();
		if(inflater!=null){
			View layout=inflater.inflate(R.layout.toast,(ViewGroup)findViewById(R.id.toast_layout_root));
			ImageView imageView=(ImageView)layout.findViewById(R.id.image);
			imageView.setImageResource(image_resId);
			TextView textView=(TextView)layout.findViewById(R.id.message);
			textView.setText(str_id);
			Toast toast=new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER,0,0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}
	/**
	 * True only when the SDK has an active session that is open; a missing or closed session
	 * counts as logged out.
	 */
	public boolean isLoggedIn(){
		Session session=Session.getActiveSession();
		return (session!=null && session.isOpened());
	}
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.page_in,R.anim.page_right_out);
	}
	@Override
	public void onStart(){
		super.onStart();
		// The screen name is set on the shared tracker before the app-view hit is sent, so the hit
		// is attributed to this screen.
		MainActivity.getGaTracker().set("&cd",SettingsActivity.class.getSimpleName());
		MainActivity.getGaTracker().send(MapBuilder.createAppView().build());
	}
	/* Profile Info */
	private void initUserInfo(){
		// Fetches the user JSON off the main thread; the picture URL is kept in a field of the
		// task so onPostExecute can use the resolved address.
		new AsyncTask<String, Void, JSONObject>(){
			private String userUrlString;
			@Override
			protected JSONObject doInBackground(String... urlString) {
				JSONObject rootJO=null;
				String json=HttpJsonUtil.Get(urlString[0]);
				try {
					// If the body is not valid JSON, the exception leaves rootJO null and
					// onPostExecute shows the network message.
					rootJO=new JSONObject(json);
					userUrlString=rootJO.getJSONObject("user").getString("url");
					// For Graph addresses the redirect is not followed; its Location header
					// becomes the image URL, or an empty string when the response has none.
					if(userUrlString.startsWith("http://graph.facebook.com/")) {
                        URL user_url=new URL(userUrlString);
                        HttpURLConnection urlConnection=(HttpURLConnection) user_url.openConnection();
                        urlConnection.setInstanceFollowRedirects(false);
						userUrlString=(urlConnection.getHeaderField("Location")==null) 	? 			""
										: 			urlConnection.getHeaderField("Location");
					}
				}catch(JSONException e){
						e.printStackTrace();
				}catch (MalformedURLException e)	{
					e.printStackTrace();
				}	catch (IOException e) {
					e.printStackTrace();
				}
				return rootJO;
			}
			@Override
			protected void onPostExecute(JSONObject jo){
				String username="";
				// A null result means the fetch or parse failed, and the views are left untouched.
				if(jo==null) 		showToast(R.drawable.stamp347,R.string.network_disconection_message); 
				else {
					// A missing name shows the error toast, but the code still goes on with an
					// empty name and the picture.
					try {
						username=jo.getJSONObject("user").getString("name");
					} catch(JSONException e) {
						showToast(R.drawable.stamp347,R.string.network_disconection_message);
					}
					RoadImageUtil roadImageUtil=new RoadImageUtil();
					{//set User Name
						TextView userTextView = (TextView) findViewById(R.id.userName);
						userTextView.setText(username);
						// setText fires the text watcher, so the flag is reset after it; otherwise
						// the next Done would upload the unchanged server name.
						is_name_changed=false;
					}
					{//set UserImage
						ImageView userImageView = (ImageView) findViewById(R.id.userImage);
						// A cached bitmap is shown at once; otherwise the URL is stored as the
						// view's tag and a RoadImageUtil task loads the image asynchronously.
						Bitmap userImage = BitmapCache.getBitmap(userUrlString);
						if (userImage != null) {
							userImageView.setBackgroundDrawable(null);
							userImageView.setImageBitmap(userImage);
						} else {
							userImageView.setTag(userUrlString);
							RoadImageUtil.UserImageRoadTask task = roadImageUtil.new UserImageRoadTask(userImageView);
							task.execute(new String[]{userUrlString});
						}
					}
				}
			}
		}.execute("http://m.stampsite.example/users/"+MainActivity.my_id+".json?info=setting");
	}
	
	/**
	 * Runs sendNewProfile on a background thread and reports the result on the main thread; the
	 * final parameters let the anonymous task capture them.
	 */
	private void updateProfile(final int FLAG_UPDATE,final String parameter){
		new AsyncTask<Void,Void,Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params){
				return sendNewProfile(FLAG_UPDATE,parameter);
			}
			@Override
			protected void onPostExecute(Boolean success){
				if(success){
					is_name_changed=false;
					showToast(R.drawable.stamp341,R.string.update_success_message);
					// Only a name change is copied into local preferences here; a new picture is
					// saved locally by onActivityResult whatever the upload result.
					switch(FLAG_UPDATE){
					case FLG_UPDATE_NAME:
						profileInLocale(getApplicationContext(),null,parameter); break;
					}	
				}
				else showToast(R.drawable.stamp347,R.string.update_failed_message);
			}
		}.execute();
	}
	/**
	 * Builds a multipart PUT to the user's JSON endpoint with one part chosen by FLAG_UPDATE, and
	 * returns true only for a 200 response whose body status parses as true; any exception, other
	 * status or unknown flag gives false.
	 */
	private boolean sendNewProfile(int FLAG_UPDATE, String parameter){
		String url="http://m.stampsite.example/users/"+MainActivity.my_id+".json";
		HttpClient httpClient=new DefaultHttpClient();
		HttpPut put=new HttpPut(url);
		MultipartEntity entity=new MultipartEntity();
		try{
			switch(FLAG_UPDATE){
			case FLG_UPDATE_NAME:
					entity.addPart("user_name",new StringBody(parameter));
					break;
			case FLG_UPDATE_PROFILE_IMAGE:
					File file=new File(parameter);
					entity.addPart("image",new FileBody(file.getAbsoluteFile()));
					break;
			default:return false;
			}
			put.setEntity(entity);
			HttpResponse response=httpClient.execute(put);
			// The body is read line by line and joined without line breaks, which JSON parsing
			// does not need.
			switch(response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				InputStream objStream = response.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader, 8192);
				StringBuilder objJson = new StringBuilder();
				String sLine;
				while ((sLine = objBuf.readLine()) != null)
					objJson.append(sLine);
				String json=objJson.toString();
				objStream.close();
				return isSuccessed(json);
			case HttpStatus.SC_NOT_FOUND:
				return false;
			default:return false;
			}
		}catch(Exception e){
			return false;
		}finally{
			// Runs on every path, including the early false for an unknown flag, so the client's
			// connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Boolean.valueOf is true only for the text true, ignoring case, so a status such as ok or 1,
	 * a missing field or unparsable JSON all give false.
	 */
	private boolean isSuccessed(String json){
		boolean success=false;
		try {
			JSONObject rootJo=new JSONObject(json);
			success=Boolean.valueOf(rootJo.getString("status"));
		}catch (JSONException e) 		{		}
		return success;
	}

	/**
	 * A non-empty name is written to default preferences under MainActivity.MYNAME_KEY, and a
	 * non-null bitmap overwrites the private profile file as a JPEG at quality 100; name must not
	 * be null, and callers pass an empty string or null image to skip that half.
	 */
	void profileInLocale(Context context, Bitmap image, String name){
		if (!(name.isEmpty())) {
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor  editor=prefs.edit();
			editor.putString(MainActivity.MYNAME_KEY, name);
			editor.commit();
		}
		if (image != null) {
			try {
				FileOutputStream fos = context.openFileOutput(MainActivity.PROFILE_FILE_NAME, Context.MODE_PRIVATE);
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* Click Listener */
	public void onClick(View v){
		// The picture view opens the gallery picker for any image type, and the result arrives in
		// onActivityResult under LOAD_REQUESTCODE.
		if(v.getId()==R.id.userImage) {
			Intent loadIntent=new Intent(Intent.ACTION_PICK);
			loadIntent.setType("image/*");
			startActivityForResult(loadIntent, LOAD_REQUESTCODE);
				} else if(v.getId()==R.id.policy_link) {
			Intent privacyIntent=new Intent();
			privacyIntent.setAction(Intent.ACTION_VIEW);
			privacyIntent.setData(Uri.parse(PRIVACY_LINK));
			startActivity(privacyIntent);
		} else if(v.getId()==R.id.terms_link) {
			Intent termsIntent=new Intent();
			termsIntent.setAction(Intent.ACTION_VIEW);
			termsIntent.setData(Uri.parse(TERMS_LINK));
			startActivity(termsIntent);
		} else if(v.getId()==R.id.button_back){
			finish();
			overridePendingTransition(R.anim.page_in,R.anim.page_right_out);
		} else if(v.getId()==R.id.review_box) {
			Dialog_review_choices dialog=new Dialog_review_choices();
			dialog.show(getSupportFragmentManager(),null);
		}
	}
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		switch(requestCode){
		case LOAD_REQUESTCODE:
			if(resultCode==RESULT_OK){
				// An empty path means the content query returned no cursor; the upload needs a
				// real file path, so the update stops here.
				String image_path=getSelectedImagePath(data);
				if (image_path.isEmpty())
					showToast(R.drawable.stamp28, R.string.update_failed_message);
				else {
					// The upload runs in the background while the local copy and preview are
					// updated at once, so the preview changes even if the upload later fails.
					updateProfile(FLG_UPDATE_PROFILE_IMAGE,image_path);
					ImageView userImage=(ImageView)findViewById(R.id.userImage);
					// decodeUri may return null when the stream cannot be opened; then
					// profileInLocale saves nothing and createRoundedBitmap returns null.
					Bitmap bmp=decodeUri(data.getData(),userImage.getWidth()); //decode the picked image
					profileInLocale(getApplicationContext(),bmp,""); //save profile image locally
					// For example, at density 2.0 dp50 is 100, so the preview becomes a 100 by 100
					// pixel rounded square.
					int dp50=(int)(50*MainActivity.density);
					bmp=createRoundedBitmap(bmp,dp50);
					userImage.setImageBitmap(bmp);
				}
			}
			break;
		}
	}

	/**
	 * Resolves the picked URI to a file path from the media DATA column of the first row;
	 * getColumnIndexOrThrow throws if the provider has no such column.
	 */
	private String  getSelectedImagePath(Intent data){
		Uri uri=data.getData();
		Cursor cursor=getContentResolver().query(uri,null,null,null,null);
		String path;
		if (cursor==null) 	path="";
		else {
			cursor.moveToPosition(0);
			path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}
	/**
	 * Decodes in two passes: getOptions reads only the bounds, then the image is decoded with the
	 * sample size RoadImageUtil.calcSampleSize derives from those bounds and a 50 dp target, which
	 * is the size used, not width.
	 */
	private Bitmap decodeUri(Uri uri, int width){
		Bitmap bitmap;
		InputStream inputStream;
		try{
			BitmapFactory.Options options=new BitmapFactory.Options();
			BitmapFactory.Options bounds_option=getOptions(uri);
			options.inSampleSize=RoadImageUtil.calcSampleSize(bounds_option,(int)(50*MainActivity.density));
			// A fresh stream is needed because the bounds pass read and closed the first one.
			inputStream=getContentResolver().openInputStream(uri);
			bitmap=BitmapFactory.decodeStream(inputStream,null,options);
			inputStream.close();
			return bitmap;
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * With inJustDecodeBounds set, decodeStream fills only the size and type fields without
	 * allocating pixels; if the URI cannot be opened the options come back with no bounds filled.
	 */
	private BitmapFactory.Options getOptions(Uri uri){
		InputStream inputStream=null;
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		options.inPurgeable=true;
		try{
			inputStream = getContentResolver().openInputStream(uri);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		if(inputStream!=null) {
			BitmapFactory.decodeStream(inputStream,null,options);
			try{
				inputStream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return options;
	}
	/**
	 * Scales the whole image into an image_width square and masks it: the rounded mask is drawn
	 * first, then SRC_IN keeps image pixels only where the mask is opaque. Non-square input is
	 * stretched, not cropped, and null input returns null.
	 */
	private Bitmap createRoundedBitmap(Bitmap original_image, int image_width){
		Bitmap newImage;
		if(original_image==null) newImage=null; else {
			int before_w=original_image.getWidth(); 				int before_h=original_image.getHeight();
			int after_w=image_width; 		int after_h=image_width;
			/* clip square area */
			Bitmap clipArea=Bitmap.createBitmap(after_w,after_h,Bitmap.Config.ARGB_4444);
			Canvas clipCanvas=new Canvas(clipArea);
			// The corner radius is a fixed 100 pixels and does not scale with image_width.
			clipCanvas.drawRoundRect(new RectF(0,0,after_w,after_h),100,100,new Paint(Paint.ANTI_ALIAS_FLAG));
			/* make image rounded */
			newImage=Bitmap.createBitmap(after_w,after_h,Bitmap.Config.ARGB_4444);
			Canvas canvas=new Canvas(newImage);
			Paint paint=new Paint();
			canvas.drawBitmap(clipArea,0,0,paint);
			// The mask can be recycled here because its pixels have already been drawn into
			// newImage.
			clipArea.recycle();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(original_image, new Rect(0,0,before_w,before_h), new Rect(0,0,after_w,after_h), paint);
		}
		return newImage;
	}
	/* Flip screen realize */
	public boolean dispatchTouchEvent(MotionEvent event){
		// The event always goes to the views first and the method always returns false; it only
		// records the down and up positions.
		super.dispatchTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startTouchX=event.getX();
			break;
		case MotionEvent.ACTION_UP:
			nowTouchX=event.getX();
			// Closes only for a rightward move larger than adjust, e.g. down at 40 and up at 200
			// gives 160, which is more than 120; vertical movement is ignored.
			if(nowTouchX>startTouchX && nowTouchX-startTouchX>adjust){
				finish();
				overridePendingTransition(R.anim.page_in,R.anim.page_right_out);
			}
		}
		return false;
	}

	@Override
	public void onFinishReviewDialog(String inputText) {
		sendReviewToServer(inputText);
	}

	private void sendReviewToServer(final String review_str){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return HttpJsonUtil.Post("http://m.stampsite.example/review.json",
						"user_id",String.valueOf(MainActivity.my_id),
						"review",review_str);
			}
			@Override
			protected void onPostExecute(String json){
				// An empty response string is treated as a network failure.
				if(json.isEmpty()) showToast(R.drawable.stamp347,R.string.network_disconection_message);
				else showToast(R.drawable.stamp342,R.string.review_thanks);
			}
		}.execute();
	}

	@Override
	public void showReviewBox() {
			Dialog_ReView  dialog=new Dialog_ReView();
			dialog.show(getSupportFragmentManager(), null);
	}
}
