/*
 * Shows an upgrade prompt whose texts, colours, images and flags all come from intent string
 * extras keyed by DownLoadParams constants, then downloads the package and hands it to the system
 * installer. onCreate binds the views and starts a worker thread that loads up to four images,
 * posting each one to the main-thread handler under its own message code. Confirming checks
 * storage permission on older Android, then download streams the file on another thread and posts
 * progress and the final install call back to the handler. A failure re-enables confirm so the
 * user can try again.
 */
package uni.plugin.upgrateapp.utils.appupdate.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.streams.jdk8.StreamsKt$$ExternalSyntheticApiModelOutline0;
import uni.plugin.upgrateapp.R;
import uni.plugin.upgrateapp.utils.appupdate.utils.DownLoadParams;
import uni.plugin.upgrateapp.utils.appupdate.utils.ImageUtil;
import uni.plugin.upgrateapp.utils.appupdate.utils.LogUtil;

/**
 * 升级弹窗：由 DownLoadParams 的各个 key（intent extras）配置，确认后下载 apk 并交给系统安装器。
 */
public class UpdateDialog extends Activity {

    public static String TAG = "UpgrateUtils --> UpdateDialog : ";
    public static final int REQUEST_STORAGE = 1100;
    /**
     * The file name is fixed inside the app's internal files directory, so each download
     * overwrites the one before.
     */
    public static final String APK_NAME = "update.apk";

    private ImageView topImg;
    private Button confirmBtn;
    private Button cancelBtn;
    private ProgressBar progressBar;
    private TextView tipText;
    /**
     * Set in onCreate; when true, the cancel button no longer closes the dialog.
     */
    private boolean force;

    // 四张背景图在子线程加载，结果按消息码交给主线程
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The finish message carries no object, so bitmap is null in that case and is not
            // used.
            Bitmap bitmap = (Bitmap) msg.obj;
            switch (msg.what) {
                case DownLoadParams.getTopResIdMessage:
                    topImg.setImageBitmap(bitmap);
                    break;
                case DownLoadParams.getconfirmBgResourceMessage:
                    confirmBtn.setBackground(new BitmapDrawable(getResources(), bitmap));
                    break;
                case DownLoadParams.getcancelBgResourceMessage:
                    cancelBtn.setBackground(new BitmapDrawable(getResources(), bitmap));
                    break;
                case DownLoadParams.getprogressDrawableMessage:
                    progressBar.setProgressDrawable(new BitmapDrawable(getResources(), bitmap));
                    break;
                case DownLoadParams.getBitmapFinished:
                    LogUtil.d(TAG, "背景图片加载完成");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_dialog);
        topImg = findViewById(R.id.upgrade_top);
        confirmBtn = findViewById(R.id.upgrade_confirm);
        cancelBtn = findViewById(R.id.upgrade_cancel);
        progressBar = findViewById(R.id.upgrade_progress);
        tipText = findViewById(R.id.upgrade_tip);
        setText(R.id.upgrade_title, DownLoadParams.TITLE);
        setText(R.id.upgrade_version, DownLoadParams.newVerName);
        setText(R.id.upgrade_content, DownLoadParams.updateContent);
        setText(R.id.upgrade_confirm, DownLoadParams.confirmText);
        setText(R.id.upgrade_cancel, DownLoadParams.cancelText);
        setColor(confirmBtn, DownLoadParams.confirmBgColor);
        setColor(cancelBtn, DownLoadParams.cancelBgColor);
        // Forcing is on only when the extra equals DownLoadParams.TRUE exactly; a missing extra
        // leaves it off.
        force = DownLoadParams.TRUE.equals(extra(DownLoadParams.updateForce));
        if (DownLoadParams.TRUE.equals(extra(DownLoadParams.hidCancelbtn))) {
            cancelBtn.setVisibility(View.GONE);
        }
        loadBitmaps();
        confirmBtn.setOnClickListener(v -> onConfirm());
        cancelBtn.setOnClickListener(v -> {
            // 强制更新时不能取消
            if (!force) {
                finish();
            }
        });
    }

    private String extra(String key) {
        return getIntent().getStringExtra(key);
    }

    private void setText(int id, String key) {
        String text = extra(key);
        // A missing extra keeps the text from the layout.
        if (text != null) {
            ((TextView) findViewById(id)).setText(text);
        }
    }

    private void setColor(View view, String key) {
        String color = extra(key);
        if (color != null) {
            view.setBackgroundColor(ImageUtil.parseHexColorToInt(color));
        }
    }

    private void loadBitmaps() {
        final String[] keys = {DownLoadParams.topResId, DownLoadParams.confirmBgResource,
                DownLoadParams.cancelBgResource, DownLoadParams.progressDrawable};
        final int[] codes = {DownLoadParams.getTopResIdMessage, DownLoadParams.getconfirmBgResourceMessage,
                DownLoadParams.getcancelBgResourceMessage, DownLoadParams.getprogressDrawableMessage};
        // Views must only be changed on the main thread, so the worker only loads bitmaps and the
        // handler applies them.
        new Thread(() -> {
            for (int i = 0; i < keys.length; i++) {
                String path = extra(keys[i]);
                if (path == null || path.isEmpty()) {
                    continue;
                }
                // Paths starting with "http" are fetched over the network and all others are read
                // from storage; a null result is skipped and leaves the layout's default.
                Bitmap bitmap = path.startsWith("http") ? ImageUtil.getImageFromNet(path)
                        : ImageUtil.parsePicFromStorageToBitMap(path);
                if (bitmap != null) {
                    handler.obtainMessage(codes[i], bitmap).sendToTarget();
                }
            }
            // This is sent after the loop even when no image was configured, so the handler always
            // sees loading end.
            handler.sendEmptyMessage(DownLoadParams.getBitmapFinished);
        }).start();
    }

    private void onConfirm() {
        // Android 10 以下写存储要先申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            StreamsKt$$ExternalSyntheticApiModelOutline0.m(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            // This returns without downloading; the download starts in onRequestPermissionsResult
            // once REQUEST_STORAGE comes back granted, and a denial leaves the dialog waiting for
            // another tap.
            return;
        }
        download();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission is requested; empty results,
        // which come from an interrupted request, are ignored.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        }
    }

    private void download() {
        final String url = extra(DownLoadParams.apkUrl);
        final String tip = extra(DownLoadParams.downMsgTip);
        // Confirm stays disabled for the whole download so a second tap can't start another one;
        // only the failure path enables it again.
        confirmBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(tip != null ? tip : "");
        final File apk = new File(getFilesDir(), APK_NAME);
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A missing apkUrl extra makes new URL throw, and that ends up in the catch like
                // any network error.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != 200) {
                    throw new IllegalStateException("responseCode = " + conn.getResponseCode());
                }
                // This is -1 when the server sends no length, which keeps progress at 0 until
                // install sets it to 100.
                long total = conn.getContentLengthLong();
                long done = 0;
                byte[] buf = new byte[8192];
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // The arithmetic is in long so large files can't overflow: 500,000 of
                        // 2,000,000 bytes gives 25.
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        handler.post(() -> progressBar.setProgress(percent));
                    }
                }
                // This is posted only after try-with-resources has closed the file, so the
                // installer gets the complete package.
                handler.post(() -> install(apk));
            } catch (Exception e) {
                LogUtil.e(TAG, "下载失败: " + e);
                handler.post(() -> {
                    tipText.setText("下载失败");
                    confirmBtn.setEnabled(true);
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    private void install(File apk) {
        progressBar.setProgress(100);
        // The authority is the package name plus ".upgrade.fileprovider" and must match a
        // FileProvider whose paths cover the files directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".upgrade.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in a task
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
