/*
 * Drives the scan plug-in through three runs: a camera picture holding a QR code until success is
 * logged, a second open closed with back, and a third with nothing to see until an error is
 * logged. Host is registered as the uni activity and is granted the camera permission. open calls
 * openCameraByJs, which makes the host start the scan activity, and builds that activity from the
 * recorded intent. Every callback prints through print, and runUntil waits on what print has added
 * to log.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import uts.sdk.modules.xwqMlkitScanCode.IndexKt;
import uts.sdk.modules.xwqMlkitScanCode.InitParamsTypeJSONObject;
import uts.sdk.modules.xwqMlkitScanCode.MyMlkitScanActivity;
import uts.sdk.modules.xwqMlkitScanCode.ScanKit;

/** Plays the uni-app page that uses the scan plug-in. Run: mvn -B test -Dtest=ScanExample */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample {
    /** The page's activity (the host's part): it passes permission answers back to the runtime. */
    public static class Host extends Activity {
        /**
         * Permission results reach this activity, so forwarding them lets UTSAndroid finish a
         * request the plug-in made.
         */
        @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
            UTSAndroid.onRequestPermissionsResult(code, permissions, results);
        }
    }

    /**
     * One newline-terminated line per callback; the waits test its length or look for the word
     * error in it.
     */
    private final StringBuilder log = new StringBuilder();

    private InitParamsTypeJSONObject options(boolean continuous) {
        InitParamsTypeJSONObject o = new InitParamsTypeJSONObject();
        o.setContinuous(continuous);
        o.setStyleFollowIos(true);
        o.setScanBox(false);
        o.setFormatsVal(0);
        o.setSuccess(a -> print("success", a[0]));
        o.setError(a -> print("error", a[0]));
        // The cancel callback's argument is ignored and printed as null.
        o.setCancel(a -> print("cancel", null));
        return o;
    }

    /**
     * Returns null because each callback is a function that must return a value.
     */
    private Object print(String what, Object payload) {
        String line = what + " " + JSON.INSTANCE.stringify(payload);
        System.out.println(line);
        log.append(line).append('\n');
        return null;
    }

    private ActivityController<MyMlkitScanActivity> page;

    /** openCameraByJs as the page calls it; then Android starts the scan page that it asked for (and has
     *  destroyed the one that finished before). */
    private MyMlkitScanActivity open(Activity host, InitParamsTypeJSONObject o) {
        // Only one scan activity is alive at a time: the previous controller is driven to destroy
        // before the next open.
        if (page != null) page.pause().stop().destroy();
        IndexKt.openCameraByJs(o);
        Intent started = shadowOf(host).getNextStartedActivity();
        page = Robolectric.buildActivity(MyMlkitScanActivity.class, started).setup();
        return page.get();
    }

    @Test
    public void run() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        UTSAndroid.setUniActivity(host);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        System.out.println("-- scan a QR code (camera sees a picture made with ZXing)");
        // The camera.picture property carries the picture made by ScanKit.picture; it is cleared
        // before the back-press run, so that run and the timeout run have no picture.
        System.setProperty("camera.picture", ScanKit.picture(320, 470, new ScanKit.Code("https://example.com/scan?id=7", 90, 165)));
        open(host, options(false));
        // Waits up to 5000 for any callback line to appear.
        ScanKit.runUntil(5000, () -> log.length() > 0);

        System.out.println("-- open again and press back");
        System.clearProperty("camera.picture");
        open(host, options(false)).onBackPressed();

        System.out.println("-- nothing to scan: timeout");
        open(host, options(false));
        // Waits up to 20000 for an error line, which is how the timeout run ends.
        ScanKit.runUntil(20000, () -> log.indexOf("error") >= 0);
    }
}
