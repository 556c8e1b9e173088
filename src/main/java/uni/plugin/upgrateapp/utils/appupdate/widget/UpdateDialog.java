package uni.plugin.upgrateapp.utils.appupdate.widget;

import android.app.Activity;

public class UpdateDialog extends Activity {
}
