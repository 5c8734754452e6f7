/*
 * Drives MainActivity under Robolectric and checks its screens, camera preview, ads, piano keys
 * and camera shots. Each test starts through launch, which sets the camera permission and flash
 * feature before the activity is built, then advances the paused main looper with idle so that
 * posted work runs, such as the half-second camera reopen or an ad load. Helpers reach views by id
 * or by a resource name built from numbers, and use reflection for the CameraView's mCam field and
 * the activity's soundPool. Ad behaviour is read back by counting log lines under the Ads tag,
 * which AdView and InterstitialAd write when they load and show.
 */
package com.privinia.hologrampiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;
    /**
     * Shared by launch and several tests to set permissions, system features and resolvable
     * intents through its shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Permission and flash must be set before setup(), because setup() runs the activity through
     * create, start, resume and visible, where the permission is checked and the camera opened;
     * with cameraGranted false nothing is granted, so the activity is left to ask.
     */
    private ActivityController<MainActivity> launch(boolean cameraGranted, boolean flash) {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(CAMERA);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Robolectric's main looper is paused, so posted tasks wait until the clock moves; idle(0)
     * runs only what is already due, such as an ad load posted by InterstitialAd.loadAd, while
     * idle(500) also lets the half-second reopen fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CameraView view(MainActivity a) {
        return a.findViewById(R.id.camera);
    }

    /**
     * Reads the view's private camera field; it is null after a pause, which the lifecycle test
     * relies on.
     */
    private static Camera cam(MainActivity a) {
        return ReflectionHelpers.getField(view(a), "mCam");
    }

    /**
     * Resolves the id by name so loops can build names like piano2_button7 from numbers.
     */
    private static View find(MainActivity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    /**
     * Counts every Ads log line so far whose message contains text; a short text like "shown"
     * therefore matches every interstitial showing.
     */
    private static long adLogs(String text) {
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * The idle after the click lets ad loads posted by the click finish before the caller asserts.
     */
    private static void press(View button) {
        button.performClick();
        idle(0);
    }

    /**
     * Index 0 is the start button and index 1 the more-games button, as the tests use them.
     */
    private static View menuButton(MainActivity a, int index) {
        return ((ViewGroup) a.findViewById(R.id.menu)).getChildAt(index);
    }

    /**
     * pianos must hold three values, for piano1 to piano3 in order; a shorter array throws on
     * access.
     */
    private static void assertScreen(MainActivity a, int menu, int chooser, int... pianos) {
        assertEquals(menu, a.findViewById(R.id.menu).getVisibility());
        assertEquals(chooser, a.findViewById(R.id.choose_layout).getVisibility());
        for (int p = 1; p <= 3; p++) {
            assertEquals("piano" + p, pianos[p - 1], find(a, "piano" + p + "_layout").getVisibility());
        }
    }

    private static void assertPreviewing(Camera camera, String flashMode) {
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(flashMode, camera.getParameters().getFlashMode());
    }

    /**
     * Launch alone makes exactly one banner load and one interstitial load, both with the
     * test-device ids from R.array.devices_id.
     */
    @Test
    public void launchShowsTheMenuOverTheChooserAndSizesThePianos() {
        MainActivity a = launch(true, false).get();
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertScreen(a, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);

        // The list's toString matches how the request's list prints in the log, e.g. "[a, b]".
        String ids = Arrays.asList(a.getResources().getStringArray(R.array.devices_id)).toString();
        assertEquals(1, adLogs("banner loaded, test devices " + ids));
        assertEquals(1, adLogs("interstitial inter-unit loaded, test devices " + ids));

        // 320 px wide screen: pianos 1 and 2 are 256 wide, piano 3 is 192; heights follow the images.
        ViewGroup.LayoutParams piano1 = a.findViewById(R.id.piano1_layout).getLayoutParams();
        ViewGroup.LayoutParams piano3 = a.findViewById(R.id.piano3_layout).getLayoutParams();
        // 256 is 0.8 of the 320 px width and 192 is 0.6 of it.
        assertEquals(256, piano1.width);
        assertEquals(64, piano1.height);
        assertEquals(192, piano3.width);
        assertEquals(64, piano3.height);
        // Key widths and margins are checked on one wide and two narrow keys of the 320 px screen,
        // plus a wider last key on piano 3.
        LinearLayout.LayoutParams wide = (LinearLayout.LayoutParams) a.findViewById(R.id.piano1_button1).getLayoutParams();
        LinearLayout.LayoutParams narrow = (LinearLayout.LayoutParams) a.findViewById(R.id.piano1_button16).getLayoutParams();
        LinearLayout.LayoutParams narrow3 = (LinearLayout.LayoutParams) a.findViewById(R.id.piano3_button11).getLayoutParams();
        assertEquals(25, wide.width);
        assertEquals(0, wide.leftMargin);
        assertEquals(19, narrow.width);
        assertEquals(3, narrow.leftMargin);
        assertEquals(19, narrow3.width);
        assertEquals(5, narrow3.rightMargin);
        assertEquals(27, a.findViewById(R.id.piano3_button12).getLayoutParams().width);
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswerToasted() {
        for (int[] answer : new int[][] {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}}) {
            MainActivity a = launch(false, false).get();
            assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
            assertFalse(shadowOf(cam(a)).isPreviewing());
            // Request code 1 is passed back as the activity's answer to its own request.
            a.onRequestPermissionsResult(1, new String[] {CAMERA}, answer);
            boolean granted = answer.length > 0 && answer[0] == PackageManager.PERMISSION_GRANTED;
            assertEquals(a.getString(granted ? R.string.permission_granted : R.string.permission_notgranted),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(granted, shadowOf(cam(a)).isPreviewing());
        }
    }

    /**
     * When a rationale should be shown, no request is made and a single toast is the only
     * reaction.
     */
    @Test
    public void permissionRationaleOnlyToasts() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        MainActivity a = launch(false, false).get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(a.getString(R.string.permission_need), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraOpensOnResumeAndPreviewsInPortraitAfterHalfASecond() {
        // The camera opened on resume is not previewing; after 500 ms a new camera replaces it,
        // the first is released, and it previews in portrait with orientation 90.
        ActivityController<MainActivity> c = launch(true, true);
        MainActivity a = c.get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        Camera first = cam(a);
        assertFalse(shadowOf(first).isPreviewing());
        int height = view(a).getHeight();
        idle(500);
        Camera camera = cam(a);
        assertNotSame(first, camera);
        assertTrue(shadowOf(first).isReleased());
        assertPreviewing(camera, Camera.Parameters.FLASH_MODE_OFF);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        ViewGroup.LayoutParams lp = view(a).getLayoutParams();
        assertTrue(height > 0);
        assertEquals(height, lp.height);
        // The height is kept and the width follows the preview ratio, truncated to int: e.g.
        // height 470 and a 640x480 preview give 470 / 1.333 = 352.
        assertEquals((int) (height / ((float) size.width / size.height)), lp.width);

        // Pausing releases the camera and clears mCam.
        c.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(cam(a));

        // Left again within half a second of a resume: the delayed reopen must not run.
        c.resume().pause();
        // The reopen scheduled by that resume would be due now; mCam staying null shows it did not
        // run.
        idle(500);
        assertNull(cam(a));
        c.resume();
        idle(500);
        assertPreviewing(cam(a), Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * In landscape the orientation is 0 and the roles swap: the width is kept and the height is
     * width divided by the preview ratio.
     */
    @Test
    @Config(qualifiers = "land")
    public void previewKeepsTheWidthInLandscape() {
        MainActivity a = launch(true, false).get();
        int width = view(a).getWidth();
        idle(500);
        Camera.Size size = cam(a).getParameters().getPreviewSize();
        assertEquals(0, shadowOf(cam(a)).getDisplayOrientation());
        assertEquals(width, view(a).getLayoutParams().width);
        assertEquals((int) (width / ((float) size.width / size.height)), view(a).getLayoutParams().height);
    }

    @Test
    public void startChoosingAndBackShareTheInterstitialCounter() {
        MainActivity a = launch(true, false).get();
        press(menuButton(a, 0));
        assertScreen(a, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertEquals(1, adLogs("shown"));
        press(a.findViewById(R.id.choose1));
        assertEquals(1, adLogs("shown"));
        a.onBackPressed();
        idle(0);
        assertEquals(2, adLogs("shown"));
        press(menuButton(a, 0));
        assertEquals(2, adLogs("shown"));
    }

    @Test
    public void moreGamesOpensTheStoreOrElseTheWebPage() {
        MainActivity a = launch(true, false).get();
        press(menuButton(a, 1));
        assertEquals(Uri.parse("market://search?q=pub:Example+Studio"), shadowOf(a).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        press(menuButton(a, 1));
        assertEquals(web, shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void choosingAPianoShowsItAndReopensTheCameraWithTheTorch() {
        MainActivity a = launch(true, true).get();
        idle(500);
        Camera before = cam(a);
        press(menuButton(a, 0));
        press(a.findViewById(R.id.choose2));
        assertScreen(a, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        assertTrue(shadowOf(before).isReleased());
        assertPreviewing(cam(a), Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Test
    public void torchIsLeftAloneWithoutAFlash() {
        MainActivity a = launch(true, false).get();
        idle(500);
        Camera.Parameters params = cam(a).getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        cam(a).setParameters(params);
        press(a.findViewById(R.id.choose1));
        assertPreviewing(cam(a), Camera.Parameters.FLASH_MODE_AUTO);
    }

    @Test
    public void everyKeyLightsWhilePressedAndPlaysItsOwnSound() {
        MainActivity a = launch(true, false).get();
        SoundPool pool = ReflectionHelpers.getField(a, "soundPool");
        press(menuButton(a, 0));
        int[] keys = {17, 17, 12};
        for (int p = 1; p <= 3; p++) {
            press(find(a, "choose" + p));
            for (int i = 1; i <= keys[p - 1]; i++) {
                ImageView key = (ImageView) find(a, "piano" + p + "_button" + i);
                assertNotNull(key.getDrawable().getColorFilter());
                // Cleared per key so wasResourcePlayed proves this key's sound, not an earlier
                // one.
                shadowOf(pool).clearPlayed();
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                assertNull(key.getDrawable().getColorFilter());
                int sound = a.getResources().getIdentifier("piano_" + p + "_" + i, "raw", a.getPackageName());
                assertTrue("piano_" + p + "_" + i, shadowOf(pool).wasResourcePlayed(sound));
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                assertNotNull(key.getDrawable().getColorFilter());
            }
            // Back returns to the menu with the chooser still visible, so the next choose button
            // can be pressed.
            a.onBackPressed();
        }
    }

    @Test
    public void backReturnsToTheMenuWithTheTorchOffThenLeaves() {
        MainActivity a = launch(true, true).get();
        press(menuButton(a, 0));
        press(a.findViewById(R.id.choose3));
        Camera withTorch = cam(a);
        a.onBackPressed();
        assertScreen(a, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertTrue(shadowOf(withTorch).isReleased());
        assertPreviewing(cam(a), Camera.Parameters.FLASH_MODE_OFF);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void interstitialIsReloadedAfterCloseAndDroppedWhenNotLoaded() {
        MainActivity a = launch(true, false).get();
        press(menuButton(a, 0));
        assertEquals(1, adLogs("shown"));
        assertEquals(2, adLogs("interstitial inter-unit loaded"));

        // Two showings asked for before the reloaded ad is back: the second is dropped.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.choose1).performClick();
            a.onBackPressed();
        }
        // Without idling, the reload posted after the first showing has not run when the second
        // back asks, so only one more showing and one more load appear.
        idle(0);
        assertEquals(2, adLogs("shown"));
        assertEquals(3, adLogs("interstitial inter-unit loaded"));
    }

    /**
     * The host's part that Robolectric lacks: YuvImage's JPEG encoder is native code it leaves out.
     * This one makes a grey bitmap from the NV21 luma plane and compresses that.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        /**
         * The YuvImage being encoded; its data holds the NV21 frame handed to the preview
         * callback.
         */
        @RealObject private YuvImage yuv;

        /**
         * NV21 begins with a row-major luma plane of width times height bytes, so pixel (x, y) of
         * rect is at (top + y) * width + left + x; the & 0xff turns the signed byte back to 0 to
         * 255, e.g. 235 read as -21 becomes 235. Chroma is ignored, so every pixel is grey.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int[] grey = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int luma = yuv.getYuvData()[(rect.top + y) * yuv.getWidth() + rect.left + x] & 0xff;
                    grey[y * rect.width() + x] = Color.rgb(luma, luma, luma);
                }
            }
            Bitmap bmp = Bitmap.createBitmap(grey, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = JpegYuvImage.class)
    public void shotRotatesTheFrameAndMirrorsTheFrontCamera() {
        MainActivity a = launch(true, false).get();
        idle(500);
        CameraView view = view(a);
        // A one-slot array lets the lambda store the bitmap where the test can read it.
        Bitmap[] shots = new Bitmap[1];
        view.setCallback(bmp -> shots[0] = bmp);
        for (int facing = 0; facing < 2; facing++) {
            Camera.Parameters params = cam(a).getParameters();
            // A 16x8 preview makes the NV21 frame 16 * 8 * 3 / 2 = 192 bytes: 128 luma bytes, then
            // 64 of chroma.
            params.setPreviewSize(16, 8);
            cam(a).setParameters(params);
            // NV21 frame: the left half bright, the right half dark, no colour.
            byte[] frame = new byte[16 * 8 * 3 / 2];
            // 128 leaves the chroma neutral; the loop then overwrites only the 128 luma bytes.
            Arrays.fill(frame, (byte) 128);
            for (int i = 0; i < 16 * 8; i++) {
                frame[i] = (byte) (i % 16 < 8 ? 235 : 16);
            }
            // A frame without a prior shot() yields no bitmap.
            shadowOf(cam(a)).invokePreviewCallback(frame);
            assertNull(shots[0]);
            view.shot();
            shadowOf(cam(a)).invokePreviewCallback(frame);
            Bitmap bmp = shots[0];
            // The delivered bitmap is sized to the view, not to the 16x8 frame.
            assertEquals(view.getWidth(), bmp.getWidth());
            assertEquals(view.getHeight(), bmp.getHeight());
            // Turned a quarter clockwise the left half lies on top; mirrored first, at the bottom.
            int top = Color.red(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 4));
            int bottom = Color.red(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() * 3 / 4));
            // Camera 0 gives a bright top and dark bottom, camera 1 the reverse; thresholds 200
            // and 50 leave room for JPEG loss and scaling blur.
            assertEquals(facing == 0, top > 200 && bottom < 50);
            assertEquals(facing == 1, bottom > 200 && top < 50);
            shots[0] = null;
            // facing starts at 0, so each toggle opens the other camera id, 1 then 0.
            view.toggleCamera();
            assertEquals(facing == 0 ? 1 : 0, ShadowCamera.getLastOpenedCameraId());
        }
    }

    @Test
    public void frontCameraIsPickedOnlyWhereThereAreTwo() {
        MainActivity a = launch(true, false).get();
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        view(a).setFrontCamera();
        view(a).resumeCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        view(a).setFrontCamera();
        view(a).resumeCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
