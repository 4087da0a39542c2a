/*
 * Robolectric tests that follow one path each into the invite, camera, Facebook login and review
 * screens, each starting from the main app signed in as user 1. The helper next checks that an
 * activity asked to start one given class and returns that intent, so the test can build the
 * target itself. For the camera flow, the MediaStandIn provider under the "media" authority
 * records the file path the app passes it and returns a fixed content uri, and the test writes the
 * "captured" picture to that path. Results are read from started intents, the latest dialog, the
 * fragment manager and the backend's recorded parameters.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.FBLoginActivity;

/** InviteActivity, CameraActivity, FBLoginActivity and Dialog_review_choices, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private MainActivity main;

    @Before
    public void start() {
        // Runs before each test, so each one starts signed in as user 1 with the main app running.
        TestSupport.setUp(1);
        main = TestSupport.startApp();
    }

    /** Home's menu tab, then "invite": the invitation text reaches the share chooser. */
    @Test
    public void invitationReachesChooser() {
        main.findViewById(R.id.tab_menu).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.menu_invite) != null);
        main.findViewById(R.id.menu_invite).performClick();
        // InviteActivity starts the share chooser and finishes during setup, with no further
        // input.
        Activity invite = Robolectric.buildActivity(InviteActivity.class, next(main, InviteActivity.class)).setup().get();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a text/plain ACTION_SEND intent that carries the invite_message
        // string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(invite.getString(R.string.invite_message), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(invite.isFinishing());
    }

    /** Home's upload button, "take a photo", the camera app's picture, tags: EditActivity gets them all. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureReachesEditActivityWithTags() throws Exception {
        CameraActivity camera = openCamera();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture target handed to the camera app is the provider's content uri, not a file
        // uri.
        assertEquals(MediaStandIn.CONTENT, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The path comes from the app's call to the provider, so the picture is written where the
        // app expects the camera to put it.
        File file = new File(MediaStandIn.scanned);
        try (FileOutputStream out = new FileOutputStream(file)) { // the camera app's part
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data; the app must find the picture through its own capture
        // target.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        TestSupport.settle(100);
        Dialog tags = ShadowDialog.getLatestDialog();
        ((EditText) tags.findViewById(R.id.edit_tag)).setText("pink,ribbon");
        tags.findViewById(R.id.button_send).performClick();
        Intent edit = next(camera, EditActivity.class);
        // EditActivity gets the file uri of the written picture, not the content uri given to the
        // camera app.
        assertEquals(Uri.fromFile(file), edit.getParcelableExtra("UPLOAD_KEY"));
        assertEquals("pink,ribbon", edit.getStringExtra("TAG_KEY"));
        assertEquals(2, edit.getIntExtra("WHERE_FROM", 0));
        assertTrue(camera.isFinishing());
    }

    /** Back from the camera app with no picture: no tag dialog, no edit screen. */
    @Test
    public void cameraCancelledJustFinishes() {
        CameraActivity camera = openCamera();
        // The how-to-upload dialog is the latest dialog before the cancelled result arrives.
        Dialog howToUpload = ShadowDialog.getLatestDialog();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestSupport.settle(100);
        assertTrue(camera.isFinishing());
        // The latest dialog is still the same one, so no tag dialog opened, and no further
        // activity was started.
        assertSame(howToUpload, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    /** The Facebook switch starts FBLoginActivity; no session opens, so the switch is off again on resume. */
    @Test
    public void facebookSwitchStaysOff() {
        // Built directly, without an intent, since only its Facebook switch is used.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ToggleButton fb = settings.get().findViewById(R.id.fblogin_switch);
        fb.performClick();
        assertTrue(fb.isChecked());
        Activity login = Robolectric.buildActivity(FBLoginActivity.class, next(settings.get(), FBLoginActivity.class))
                .setup().get();
        // The login activity finishes during setup.
        assertTrue(login.isFinishing());
        // Once the activity is resumed again, the switch must read unchecked.
        settings.pause().stop().restart().resume();
        assertFalse(fb.isChecked());
    }

    /** Review box, "write a review": Dialog_ReView opens and its text reaches the backend. */
    @Test
    public void writtenReviewReachesBackend() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.review_box).performClick();
        TestSupport.settle(100);
        Dialog choices = ShadowDialog.getLatestDialog();
        choices.findViewById(R.id.review_write).performClick();
        TestSupport.settle(100);
        // The choices dialog is dismissed when "write" is picked, and a Dialog_ReView fragment
        // must then exist.
        assertFalse(choices.isShowing());
        assertTrue(settings.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof Dialog_ReView));
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review.isShowing());
        ((EditText) review.findViewById(R.id.message)).setText("So many kawaii photos");
        review.findViewById(R.id.button_send).performClick();
        TestSupport.waitFor(() -> Backend.last("/review.json") != null);
        Map<String, String> sent = Backend.last("/review.json");
        // user_id is "1" because each test signs in user 1.
        assertEquals("1", sent.get("user_id"));
        assertEquals("So many kawaii photos", sent.get("review"));
    }

    /** Home's upload button, then the camera button of Dialog_HowToUpload. */
    private CameraActivity openCamera() {
        // The provider must be registered before the camera flow asks the media store for a
        // content uri.
        Robolectric.buildContentProvider(MediaStandIn.class).create("media");
        main.findViewById(R.id.button_upload).performClick();
        TestSupport.settle(100);
        // The latest dialog here is the how-to-upload dialog that the upload button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.cam_up_button).performClick();
        return Robolectric.buildActivity(CameraActivity.class, next(main, CameraActivity.class)).setup().get();
    }

    /**
     * The device's media store. Android 11+ has it scan a file:// capture target of an app targeting
     * below 30 and hands the camera app the content uri it gives back.
     */
    public static class MediaStandIn extends ContentProvider {
        static final Uri CONTENT = Uri.parse("content://media/external/images/media/7");
        static String scanned;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Records the path argument for the test and hands back the fixed content uri under
            // EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, CONTENT);
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Takes the next recorded start off Robolectric's queue, so each call sees a different
        // intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
