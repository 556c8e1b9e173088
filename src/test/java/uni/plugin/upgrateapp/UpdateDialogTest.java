/*
 * Checks UpdateDialog against its intent extras: text and colour shown, cancel behaviour under
 * updateForce, a confirmed download handed to the installer, and a failed download. open builds
 * the intent from key-value pairs and runs the activity through setup. waitFor polls with sleeps
 * and main-looper idles, because image loads and downloads finish on other threads and post back.
 * Each network test serves its data from a LocalServer.
 */
package uni.plugin.upgrateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uni.plugin.upgrateapp.utils.appupdate.widget.UpdateDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /**
     * Arguments are key then value; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static UpdateDialog open(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(UpdateDialog.class, intent).setup().get();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus an idle, about five seconds; the assert after the
        // loop makes a timeout fail the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void shownFromItsExtras() throws Exception {
        try (LocalServer server = new LocalServer(200, LocalServer.png())) {
            UpdateDialog dialog = open("title", "发现新版本", "verCode", "2.0.1", "con", "修复问题",
                    "updateBtnText", "马上升级", "btnBgColor", "#00FF00", "hidCancelbtn", "true",
                    "topImgBg", server.url("/top.png"));
            assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.upgrade_title)).getText().toString());
            assertEquals("2.0.1", ((TextView) dialog.findViewById(R.id.upgrade_version)).getText().toString());
            assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.upgrade_content)).getText().toString());
            TextView confirm = dialog.findViewById(R.id.upgrade_confirm);
            assertEquals("马上升级", confirm.getText().toString());
            // #00FF00 becomes opaque ARGB 0xFF00FF00; the background must be a ColorDrawable or
            // the cast throws.
            assertEquals(0xFF00FF00, ((ColorDrawable) confirm.getBackground()).getColor());
            // hidCancelbtn true hides the cancel button as GONE.
            assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_cancel).getVisibility());
            ImageView top = dialog.findViewById(R.id.upgrade_top);
            // The top image comes from topImgBg over HTTP, so the drawable is set only after that
            // load posts back.
            waitFor(() -> top.getDrawable() != null);
        }
    }

    @Test
    public void cancelClosesUnlessForced() {
        // With updateForce true cancel leaves the dialog open; with false the dialog finishes.
        UpdateDialog forced = open("updateForce", "true");
        forced.findViewById(R.id.upgrade_cancel).performClick();
        assertFalse(forced.isFinishing());
        UpdateDialog optional = open("updateForce", "false");
        optional.findViewById(R.id.upgrade_cancel).performClick();
        assertTrue(optional.isFinishing());
    }

    @Test
    public void confirmDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = "PK fake apk bytes".getBytes();
        try (LocalServer server = new LocalServer(200, apk)) {
            UpdateDialog dialog = open("downUrl", server.url("/app.apk"), "downMsgTip", "正在下载");
            dialog.findViewById(R.id.upgrade_confirm).performClick();
            // The tip is set at click time, before the download ends.
            assertEquals("正在下载", ((TextView) dialog.findViewById(R.id.upgrade_tip)).getText().toString());
            waitFor(() -> shadowOf(dialog).peekNextStartedActivity() != null);
            Intent install = shadowOf(dialog).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertNotNull(install.getData());
            // The saved file lies under getFilesDir with the name APK_NAME and must match the
            // served bytes exactly.
            assertArrayEquals(apk, Files.readAllBytes(new File(dialog.getFilesDir(), UpdateDialog.APK_NAME).toPath()));
        }
    }

    @Test
    public void failedDownloadLetsTheUserTryAgain() throws Exception {
        // Status 500 with an empty body makes the download fail.
        try (LocalServer server = new LocalServer(500, new byte[0])) {
            UpdateDialog dialog = open("downUrl", server.url("/app.apk"));
            View confirm = dialog.findViewById(R.id.upgrade_confirm);
            confirm.performClick();
            // Confirm is disabled while downloading, so its return to enabled shows the failure
            // was handled, after which the tip holds the failure text.
            waitFor(confirm::isEnabled);
            assertEquals("下载失败", ((TextView) dialog.findViewById(R.id.upgrade_tip)).getText().toString());
        }
    }
}
