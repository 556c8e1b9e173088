/*
 * Tests the upgrade helpers on their own: ImageUtil's network and file decoding and hex colour
 * parsing, LogUtil's on/off switch, and a kotlin outline class that requests permissions on the
 * dialog. Network and file cases use LocalServer.png, a 4 by 3 PNG, so width and height checks
 * confirm a real decode. The last test loads the outline class into a loader whose parent is the
 * sandbox's, so it links against the same UpdateDialog the activity was built from.
 */
package uni.plugin.upgrateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import uni.plugin.upgrateapp.utils.appupdate.utils.ImageUtil;
import uni.plugin.upgrateapp.utils.appupdate.utils.LogUtil;
import uni.plugin.upgrateapp.utils.appupdate.widget.UpdateDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelpersTest {

    @Test
    public void imageFromNetDecodesOkAnswersOnly() throws Exception {
        // One server sends the PNG with 200, the other sends 404 with no body, which must give
        // null rather than a Bitmap.
        try (LocalServer ok = new LocalServer(200, LocalServer.png());
             LocalServer missing = new LocalServer(404, new byte[0])) {
            Bitmap bitmap = ImageUtil.getImageFromNet(ok.url("/top.png"));
            assertNotNull(bitmap);
            assertEquals(4, bitmap.getWidth());
            assertNull(ImageUtil.getImageFromNet(missing.url("/top.png")));
        }
        // A string that isn't a URL also gives null instead of throwing.
        assertNull(ImageUtil.getImageFromNet("not a url"));
    }

    @Test
    public void imageFromFilePath() throws Exception {
        File file = Files.createTempFile("pic", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(LocalServer.png());
        }
        assertEquals(3, ImageUtil.parsePicFromStorageToBitMap(file.getPath()).getHeight());
        // A path to a missing file gives null.
        assertNull(ImageUtil.parsePicFromStorageToBitMap(file.getPath() + ".missing"));
    }

    @Test
    public void hexColourTakesRrggbbOnly() {
        // Only #RRGGBB is accepted: an 8-digit ARGB form, no leading #, a 3-digit form, a lone #
        // and null all give -1.
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ImageUtil.parseHexColorToInt("#123456"));
        assertEquals(-1, ImageUtil.parseHexColorToInt("#80123456"));
        assertEquals(-1, ImageUtil.parseHexColorToInt("123456"));
        assertEquals(-1, ImageUtil.parseHexColorToInt("#abc"));
        assertEquals(-1, ImageUtil.parseHexColorToInt("#"));
        assertEquals(-1, ImageUtil.parseHexColorToInt(null));
    }

    @Test
    public void logSwitchSilencesEveryTag() {
        // ShadowLog keeps entries across calls, so it is cleared before counting.
        ShadowLog.clear();
        // enable is a global switch, so it is turned back on before the end.
        LogUtil.enable(false);
        LogUtil.e("a", "off");
        LogUtil.i("b", "off");
        assertEquals(0, ShadowLog.getLogs().size());
        LogUtil.enable(true);
        // A null Long is logged as the text null rather than throwing.
        LogUtil.e("a", (Long) null);
        assertEquals("null", ShadowLog.getLogsForTag("a").get(0).msg);
    }

    @Test
    public void outlineAsksTheDialogForPermissions() throws Exception {
        UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();
        // Robolectric leaves kotlin.* to the JVM's loader: load the outline's own bytes beside the sandbox's UpdateDialog.
        String name = "kotlin.streams.jdk8.StreamsKt$$ExternalSyntheticApiModelOutline0";
        // The class bytes come from the JVM's classpath, found by turning the binary name into a
        // resource path.
        byte[] bytes = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
        // defineClass is protected, so an anonymous subclass exposes it through define; the
        // sandbox loader as parent makes the outline's UpdateDialog the same class the dialog is
        // an instance of.
        Class<?> outline = new ClassLoader(UpdateDialog.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
        // m is static and takes the activity, the permissions and a request code; code 7 is then
        // read back from the shadow's last permission request.
        outline.getMethod("m", UpdateDialog.class, String[].class, int.class)
                .invoke(null, dialog, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        assertEquals(7, shadowOf(dialog).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(dialog).getLastRequestedPermission().requestedPermissions[0]);
    }
}
