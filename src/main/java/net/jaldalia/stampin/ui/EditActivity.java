/*
 * Loads the picture whose URI is passed in the intent, shrinks and rotates it, and lets the user
 * preview GPUImage filters on it. It then saves the filtered image as a JPEG and posts it, with
 * the user id and tags, as a multipart request. A successful JSON reply opens DetailActivity for
 * the new item. The gpuImage field holds the working image and the current filter, and the
 * preview, the seek bar and the upload all read from it. Pressing post shows an interstitial ad if
 * one has loaded and starts the upload when the ad closes or sends the user out of the app; with
 * no ad it uploads at once. UploadTask writes the file and makes the blocking HTTP call in the
 * background, then reports the result with a custom toast.
 */
package net.jaldalia.stampin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.CameraUtil;
import net.jaldalia.stampin.util.GPUImageFilterTools;
import net.jaldalia.stampin.util.LoginUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String UPLOAD_INTENT_KEY = "UPLOAD_INTENT_KEY";
    public static final String ITEM_ID_KEY = "ITEM_ID_KEY";
    public static final int UPLOAD_INTENT_VALUE = 198;

    /**
     * Replaced in onCreate by the TAG_KEY extra. postImage sends it as the "tag" part only when it
     * is non-empty.
     */
    private String tags = "";

    private Uri picture_uri;
    /**
     * The downsampled, rotated source. Each filter choice starts again from this bitmap, so
     * filters replace each other instead of stacking.
     */
    private Bitmap original_image;
    private Bitmap upload_image;

    /**
     * Shared by the preview, the seek bar adjustment and UploadTask, so the uploaded image matches
     * the last filter installed by switchFilterTo.
     */
    private GPUImage gpuImage;
    private GPUImageFilter mFilter;
    /**
     * Maps seek bar progress onto the current filter's parameter. A new one is created whenever
     * switchFilterTo installs a filter of a different class.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    private ImageView mGPUImageView;


    // AdMobのインタースティシャル広告のオブジェクト変数
    private InterstitialAd mInterstitialAd;

    /**
     * Ids passed to filtering(). onClick maps the filter buttons onto a subset of them.
     */
    private final int NONE = 0;
    private final int CONTRAST = 1;
    private final int HUE = 2;
    private final int GAMMA = 3;
    private final int SEPIA = 4;
    private final int GRAYSCALE = 5;
    private final int EMBOSS = 6;
    private final int SATURATION = 7;
    private final int EXPOSURE = 8;
    private final int HIGHLIGHT = 9;
    private final int WHITEBALANCE = 10;
    private final int AMATORKA = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.filter_main);

        // インタースティシャル広告の準備
        mInterstitialAd = new InterstitialAd(this);
        // AdMobで発行されたインタースティシャル広告のユニットIDを設定
        mInterstitialAd.setAdUnitId(getString(R.string.kawaii_interstitial_id));
        // 広告が閉じられるか広告から離れたらアップロードを開始する(読み込みに失敗した場合は投稿ボタンで開始する)
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                super.onAdClosed();
                // onAdLeftApplication has already started the upload and called finish in that
                // case, so without this check the same image would be posted twice.
                if (isFinishing()) {
                    return; // 広告から離れた時にアップロード済み
                }
                UploadTask task = new UploadTask();
                task.execute();
                finish();
            }

            @Override
            public void onAdFailedToLoad(int i){
                // Nothing else is needed here: isLoaded() stays false, so onClick takes the
                // direct-upload branch.
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication(){
                super.onAdLeftApplication();
                UploadTask task = new UploadTask();
                task.execute();
                finish();
            }
        });

        Intent intent = getIntent();
        tags = intent.getStringExtra("TAG_KEY");
        picture_uri = intent.getParcelableExtra("UPLOAD_KEY");

        // The target width is 300 times the screen density. Example: at density 2.0 the target is
        // 600 px, so a 2400 px wide photo decodes with inSampleSize 4.
        original_image = uriToBitmap(picture_uri, (int) (300 * MainActivity.density));
        // The result is null when the stream could not be opened or decoded. The early return
        // keeps the rest of onCreate from using a null bitmap.
        if (original_image == null) {
            showToast(R.drawable.stamp28, R.string.upload_failed_message);
            finish();
            return;
        }

        // A value of 0 rotates by 90 degrees and 1 by 270. Any other value, including the default
        // 2, keeps the orientation.
        int from = intent.getIntExtra("WHERE_FROM", 2);
        original_image = rotateImage(original_image, from);

        gpuImage = new GPUImage(getApplicationContext());
        gpuImage.setImage(original_image);
        mGPUImageView = (ImageView) findViewById(R.id.gpuimage);
        mGPUImageView.setImageBitmap(original_image);

        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        findViewById(R.id.button_post).setOnClickListener(this);
        findViewById(R.id.filter_none).setOnClickListener(this);
        findViewById(R.id.filter_contrast).setOnClickListener(this);
        findViewById(R.id.filter_gamma).setOnClickListener(this);
        findViewById(R.id.filter_sepia).setOnClickListener(this);
        findViewById(R.id.filter_grayscale).setOnClickListener(this);
        findViewById(R.id.filter_saturation).setOnClickListener(this);
        findViewById(R.id.filter_highlight).setOnClickListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new ad request is made on every resume, so coming back to this screen loads a fresh
        // interstitial.
        loadInterstitial();
    }

    private void loadInterstitial(){
        // Marks one device, whose id comes from string resources, as a test device so it is served
        // test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.kota_device_id))
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_post) {

            // インタースティシャル広告を表示、広告が表示されなかった場合
            if(mInterstitialAd != null && mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
            } else{
                Log.i("AdMob", "Ad did not load");
                UploadTask task = new UploadTask();
                task.execute();
                finish();
            }
            overridePendingTransition(R.anim.page_in, R.anim.page_bottom_out);
        } else if (v.getId() == R.id.filter_none) {
            filtering(NONE);
        } else if (v.getId() == R.id.filter_contrast) {
            filtering(CONTRAST);
        } else if (v.getId() == R.id.filter_gamma) {
            filtering(GAMMA);
        } else if (v.getId() == R.id.filter_sepia) {
            filtering(SEPIA);
        } else if (v.getId() == R.id.filter_grayscale) {
            filtering(GRAYSCALE);
        } else if (v.getId() == R.id.filter_saturation) {
            filtering(SATURATION);
        } else if (v.getId() == R.id.filter_exposure) {
            filtering(EXPOSURE);
        } else if (v.getId() == R.id.filter_highlight) {
            filtering(HIGHLIGHT);
        }
    }

    private void filtering(int filter_id) {
        final GPUImage gpuImage = new GPUImage(getApplicationContext());
        gpuImage.setImage(original_image);

        switch (filter_id) {
            case NONE:
                // A plain GPUImageFilter passes the image through unchanged. The early return
                // keeps upload_image as the original bitmap itself.
                switchFilterTo(new GPUImageFilter());
                upload_image = original_image;
                return;
            case CONTRAST:
                switchFilterTo(new GPUImageContrastFilter(2.0f));
                break;
            case HUE:
                switchFilterTo(new GPUImageHueFilter(270.0f));
                break;
            case GAMMA:
                switchFilterTo(new GPUImageGammaFilter(2.0f));
                break;
            case SEPIA:
                switchFilterTo(new GPUImageSepiaFilter());
                break;
            case GRAYSCALE:
                switchFilterTo(new GPUImageGrayscaleFilter());
                break;
            case EMBOSS:
                switchFilterTo(new GPUImageEmbossFilter());
                break;
            case SATURATION:
                switchFilterTo(new GPUImageSaturationFilter(1.0f));
                break;
            case EXPOSURE:
                switchFilterTo(new GPUImageExposureFilter(0.0f));
                break;
            case HIGHLIGHT:
                switchFilterTo(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
                break;
            case WHITEBALANCE:
                switchFilterTo(new GPUImageWhiteBalanceFilter(5000.0f, 0.0f));
                break;
            case AMATORKA:
                // A lookup filter recolours each pixel through the colour table image
                // lookup_amatorka.
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                amatorka.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka));
                switchFilterTo(amatorka);
                break;
            default:
                break;
        }

        upload_image = gpuImage.getBitmapWithFilterApplied();
    }

    /**
     * URIから縮小されたBitmapを読み込む
     *
     * @param uri 画像のURI
     * @param maxSize 縮小の目安となる幅
     * @return 読み込んだBitmap
     */
    private Bitmap uriToBitmap(final Uri uri, final int maxSize) {
        // Decodes in two passes: calcSampleSize reads only the bounds, then the real decode uses
        // that sample size. RGB_565 stores 2 bytes per pixel instead of 4. Any exception,
        // including a missing URI, yields null.
        Bitmap bitmap;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calcSampleSize(uri, maxSize);
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream is = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (final Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Divides the source width by maxSize using integer division. Example: 1000 / 600 gives 1. A
     * width below maxSize gives 0, which the decoder treats like 1. maxSize 0 skips the division,
     * and I/O errors leave the result at 1.
     */
    private int calcSampleSize(final Uri uri, final int maxSize) {
        int sampleSize = 1;
        if (maxSize != 0) {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();
                sampleSize = options.outWidth / maxSize;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sampleSize;
    }


    /**
     * Replaces the filter only when none is set yet or the new one has a different class. Tapping
     * the same filter again keeps the current filter and its seek bar adjustment. A null filter is
     * ignored once a filter exists.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            gpuImage.setFilter(mFilter);
            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);

            mGPUImageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The seek bar is applied only on release, so the filtered preview is re-rendered once per
     * drag rather than on every progress step. Before any filter is chosen, mFilterAdjuster is
     * null and the preview is simply redrawn.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(seekBar.getProgress());
        }
        mGPUImageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
    }

    /**
     * 画像をアップロードする
     */
    private String postImage(final File file) {
        // Blocks on the network, so it must run off the main thread; UploadTask calls it from
        // doInBackground. Returns the response body on 200, and "" for 404, any other status or
        // any exception.
        MultipartEntity requestEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        requestEntity.addPart("image", new FileBody(file));
        int user_id = LoginUtil.getUserID(getApplicationContext());
        try {
            requestEntity.addPart("user_id", new StringBody(String.valueOf(user_id)));
            // The tag part is left out entirely when there are no tags.
            if(! tags.isEmpty()){
                requestEntity.addPart("tag", new StringBody(tags));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost("http://m.upload-service.example/items.json");
        request.setEntity(requestEntity);

        try {
            final HttpResponse objResponse = client.execute(request);
            int status = objResponse.getStatusLine().getStatusCode();
            // Statuses other than 200 and 404 fall out of the switch and reach the final return of
            // "".
            switch (status) {
                case HttpStatus.SC_OK:
                    final InputStream objStream = objResponse.getEntity().getContent();
                    final InputStreamReader objReader = new InputStreamReader(objStream);
                    final BufferedReader objBuf = new BufferedReader(objReader);
                    final StringBuilder objJson = new StringBuilder();
                    String sLine;
                    // readLine strips line breaks, so a multi-line JSON body is joined into one
                    // line, which JSONObject still parses.
                    while ((sLine = objBuf.readLine()) != null) {
                        objJson.append(sLine);
                    }
                    final String s = objJson.toString();
                    objStream.close();

                    return s;
                case HttpStatus.SC_NOT_FOUND:
                    return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the returns inside the try, so the connection manager
            // is always shut down before the method returns.
            client.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Inflates the custom toast layout, fills in its image and message, and shows it briefly at
     * the centre of the screen.
     */
    private void showToast(int image_resId, int str_id){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate( R.layout.toast, (ViewGroup)findViewById(R.id.toast_layout_root) );

        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        imageView.setImageResource(image_resId);

        TextView textView = (TextView) layout.findViewById(R.id.message);
        textView.setText(str_id);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * With 90 or 270 degrees the output's width and height are swapped. The true flag smooths
     * pixels while rotating. With an identity matrix Android can return the source bitmap itself.
     */
    private Bitmap rotateImage(Bitmap target_image, int from){
        Bitmap rotated_image;
        Matrix matrix = new Matrix();
        if(from == 0){
            // 横向きにする
            matrix.postRotate(90f);
        }else if(from == 1){
            matrix.postRotate(270f);
        }
        rotated_image = Bitmap.createBitmap(target_image, 0, 0, target_image.getWidth(), target_image.getHeight(), matrix, true);
        return rotated_image;
    }

    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // An empty result means failure, and onPostExecute reports it as such.
            String s = "";

            try {
                final File pictureFile = CameraUtil.getOutputMediaFile();
                if (pictureFile == null) {
                    // A null file is turned into an IOException so it falls into the same silent
                    // catch as write errors, leaving s empty.
                    throw new IOException();
                }

                FileOutputStream fos = new FileOutputStream(pictureFile);
                // Renders gpuImage with whatever filter and adjustment are current, then writes it
                // as a JPEG at quality 100.
                Bitmap uploadBitmap = gpuImage.getBitmapWithFilterApplied();
                uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                fos.close();
                // Registered with the media scanner before posting, so the saved copy shows up in
                // the gallery even if the upload fails.
                CameraUtil.registerToMediaScanner(getApplicationContext(), pictureFile);

                s = postImage(pictureFile);
            } catch (IOException e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(final String json) {
            Log.d("upload response", json);

            // サーバーからの返答を受け取る。
            String status =null;
            int item_id = 0;
            // An empty reply covers every failure from doInBackground and postImage: no file, I/O
            // error, or a non-200 status.
            if(json.equals("")){
                showToast(R.drawable.stamp28, R.string.upload_failed_message);
            }else{
                try{
                    final JSONObject resultJson = new JSONObject(json);
                    // Reading status via toString lets both a JSON boolean true and the string
                    // "true" match below. If parsing fails, status stays null and the failure
                    // toast is shown. item_id stays 0 if it is missing.
                    status = resultJson.get("status").toString();
                    item_id = resultJson.getInt("item_id");
                }catch(JSONException e) {
                    e.printStackTrace();
                }

                if("true".equals(status)){
                    // 投稿した写真の詳細ページに飛ぶ
                    showToast(R.drawable.stamp346, R.string.upload_success_message);
                    Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                    Bundle args = new Bundle();
                    args.putInt("ITEM_KEY", item_id);
                    // Only the item id is passed; the image extra is set to null.
                    args.putParcelable("ITEM_IMAGE_KEY", null);
                    intent.putExtras(args);
                    startActivity(intent);
                    overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
                }else{
                    showToast(R.drawable.stamp28, R.string.upload_failed_message);
                }
            }
        }
    }
}
