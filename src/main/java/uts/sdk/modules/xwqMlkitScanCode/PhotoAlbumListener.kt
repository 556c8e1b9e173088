/*
 * On click, opens the system picker for external images and starts it for a result from the host
 * activity. The chosen image comes back to the host's result callback tagged with REQUEST_CODE, 1
 * by default.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View

open class PhotoAlbumListener : View.OnClickListener {
    open var host: Activity? = null
    constructor(activity: Activity) {
        host = activity
    }

    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (host != null) {
			host!!.startActivityForResult(intent,REQUEST_CODE);
        }
    }

    companion object {
        var REQUEST_CODE = 1
    }
}
