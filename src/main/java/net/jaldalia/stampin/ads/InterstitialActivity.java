/*
 * Activity that pairs an interstitial ad with a three-second countdown. Each time it resumes it
 * hides the retry button, starts loading a fresh ad and restarts the timer. When the timer ends,
 * the button appears, and pressing it either shows the loaded ad or loads again and restarts the
 * countdown. onCreate must build the ad, button and timer before onResume uses them.
 */
package net.jaldalia.stampin.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.jaldalia.stampin.R;

/**
 * Interstitial ad demo app that uses a 3 second timer. Interstitial ad is shown at end
 * of timer.
 */
public class InterstitialActivity extends Activity {

    /**
     * Created once in onCreate and reused, so each startGame call loads a new ad into this same
     * object.
     */
    private InterstitialAd mInterstitialAd;
    private Button mRetryButton;
    /**
     * Cancelled in onPause and restarted by startGame, so the countdown only runs while the
     * activity is in the foreground.
     */
    private CountDownTimer mCountDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial_main);

        // Logs the hashed device id, which can be copied into the test-device string resource used
        // by startGame.
        Log.i("device id", Util.getDeviceID(InterstitialActivity.this));

        // Create an interstitial ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.kawaii_interstitial_id));

        mRetryButton = (Button) findViewById(R.id.retry_button);
        // Stays hidden until the countdown finishes, so the ad cannot be requested before the
        // timer ends.
        mRetryButton.setVisibility(View.INVISIBLE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
            }
        });

        final TextView textView = (TextView) findViewById(R.id.timer);

        // Runs for 3000 ms and ticks every 50 ms.
        mCountDownTimer = new CountDownTimer(3000, 50) {
            @Override
            public void onTick(long millisUnitFinished) {
                // The division rounds down, so +1 turns 2950 ms into "3" and 999 ms into "1". The
                // text never reads 0 before onFinish replaces it.
                textView.setText("seconds remaining: " + ((millisUnitFinished / 1000) + 1));
            }

            @Override
            public void onFinish() {
                textView.setText("done!");
                mRetryButton.setVisibility(View.VISIBLE);
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the whole cycle on every resume, including the first, so a new ad request goes
        // out each time the user returns.
        startGame();
    }

    @Override
    public void onPause() {
        // Stops the timer so onFinish cannot fire and show the button while the activity is
        // paused.
        mCountDownTimer.cancel();
        super.onPause();
    }


    /** Show the ad if it's ready. Otherwise toast and reload the ad. */
    private void showInterstitial() {
        // isLoaded stays false while the request from startGame is still pending or has failed, so
        // pressing early falls through to the retry branch.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show();
            // Calls startGame again, which hides the button, requests another ad and restarts the
            // three-second countdown.
            startGame();
        }
    }

    private void startGame() {
        // Request a new ad, hide the button, and kick off the timer.
        mRetryButton.setVisibility(View.INVISIBLE);

        // Registers the test-device id so the ad request is marked as coming from a test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.kota_device_id))
                .build();
        mInterstitialAd.loadAd(adRequest);

        mCountDownTimer.start();
    }
}
