/*
 * Static bitmap helpers: they grab a view's drawing cache, shrink and blur a bitmap with
 * RenderScript, download an image over HTTP, decode an image file from a path, and turn "#RRGGBB"
 * text into a colour int. The methods share no state except the TAG string, and they can be called
 * in any order. The network and file loaders log failures and return null instead of throwing, and
 * the colour parser returns -1 for badly formed input.
 */
package uni.plugin.upgrateapp.utils.appupdate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

    public static String TAG = "UpgrateUtils --> ImageUtil : ";

    /**
     * 截图
     */
    public static Bitmap screenShotView(View view) {
        // 开启
        view.setDrawingCacheEnabled(true);
        // Nothing here turns the drawing cache off again, so it stays enabled on the view after
        // this call.
        view.buildDrawingCache();
        //获取bitmap
        Bitmap bitmap = view.getDrawingCache();
        return Bitmap.createBitmap(bitmap);
    }

    /**
     * 高斯模糊
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int subWidth, int subHeight) {
        // The image is scaled down to subWidth by subHeight first, without filtering, so the blur
        // works on fewer pixels and the fixed radius spreads further across the image.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, subWidth, subHeight, false);
        // outBitmap is built from the small bitmap, so the output allocation has the same size and
        // config as the input.
        Bitmap outBitmap = Bitmap.createBitmap(smallBitmap);
        RenderScript rs = RenderScript.create(context);
        // Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, smallBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
        // 25 is the largest radius that ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The result must be copied back into outBitmap before the allocations and the
        // RenderScript context below are destroyed.
        tmpOut.copyTo(outBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outBitmap;
    }

    /**
     * 从网络加载图片
     */
    public static Bitmap getImageFromNet(String bitUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(bitUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The connection may take up to 10 s to open, and each read may then wait up to 5 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 is decoded; any other code, redirects included, is logged and the
            // method returns null.
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                // decodeStream finishes before the finally block disconnects, so the stream is
                // fully read by then.
                return BitmapFactory.decodeStream(is);
            } else {
                Log.i(TAG, "访问失败: responseCode = " + responseCode);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, a timeout or an I/O error, is printed and ends in
            // null.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * HEX颜色转为Android中的Color类型的值
     */
    public static int parseHexColorToInt(String colorHex) {
        // Only the exact form "#RRGGBB" passes: "#FF0000" gives opaque red, while "#F00" or
        // "#80FF0000" fail the length check.
        if (colorHex != null && !colorHex.isEmpty() && colorHex.startsWith("#")
                && colorHex.length() == 7) {
            return Color.parseColor(colorHex);
        }
        return -1;
    }

    /**
     * 从系统的存储中按照文件路径获取图片
     */
    public static Bitmap parsePicFromStorageToBitMap(String filePath) {
        try {
            // 根据图片的filePath，获取到一个FileInputStream
            FileInputStream fis = new FileInputStream(new File(filePath));
            // 将FileInputStream解析成Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (IOException e) {
            // A missing path raises FileNotFoundException, which is an IOException, so it is
            // logged here and null is returned.
            Log.i(TAG, "IOException: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }


}
