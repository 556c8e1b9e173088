/*
 * Shows the upgrade dialog from intent extras whose download URL points at a LocalServer, presses
 * confirm, and prints the intent handed to the installer. The download finishes off the main
 * thread, so the loop sleeps and idles the main looper until an activity start is recorded, for at
 * most 500 rounds of 10 ms. The try block closes the server once the run ends.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uni.plugin.upgrateapp.LocalServer;
import uni.plugin.upgrateapp.R;
import uni.plugin.upgrateapp.utils.appupdate.widget.UpdateDialog;

/** Plays the page: opens the upgrade screen with DownLoadParams' keys, confirms, prints what the installer gets. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {

    @Test
    public void run() throws Exception {
        try (LocalServer server = new LocalServer(200, "PK example apk".getBytes())) {
            Intent intent = new Intent()
                    .putExtra("title", "发现新版本").putExtra("verCode", "2.0.0").putExtra("con", "1. 修复已知问题")
                    .putExtra("updateBtnText", "立即升级").putExtra("btnBgColor", "#1E88E5")
                    .putExtra("downMsgTip", "正在下载…").putExtra("downUrl", server.url("/app.apk"));
            UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class, intent).setup().get();
            System.out.println("shown: " + text(dialog, R.id.upgrade_title) + " " + text(dialog, R.id.upgrade_version)
                    + " / " + text(dialog, R.id.upgrade_content));
            dialog.findViewById(R.id.upgrade_confirm).performClick();
            System.out.println("tip: " + text(dialog, R.id.upgrade_tip));
            for (int i = 0; i < 500 && shadowOf(dialog).peekNextStartedActivity() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            Intent install = shadowOf(dialog).getNextStartedActivity();
            System.out.println("installer: " + install.getAction() + " " + install.getData() + " " + install.getType());
        }
    }

    /**
     * Reads a TextView's text by id as a String.
     */
    private static String text(UpdateDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
