/* The screen-share service that MainActivity hooks and stops; the sharing itself is not here yet. */
package com.selsatro.rdesk

import android.app.Service
import android.content.Intent
import androidx.activity.result.ActivityResultCallback

class ShareService : Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        var webListener: ActivityResultCallback<String>? = null
    }
}
