/* The helpers of MainActivity: WebView clients, the page's bridge, listeners and results. */
package app.actions

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract.*
import android.view.View
import android.webkit.*
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.*
import androidx.core.view.*
import androidx.core.view.WindowInsetsCompat.Type
import androidx.webkit.WebViewAssetLoader
import com.selsatro.rdesk.MainActivity
import org.json.JSONObject.quote

class AssetWebViewClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
        assetLoader.shouldInterceptRequest(request.url)
}

/** As the notification permission's callback it has nothing to do: the system keeps the grant. */
class InsetsPaddingListener : OnApplyWindowInsetsListener, ActivityResultCallback<Boolean> {
    /**
     * Pads the view by the system bars and display cutout combined, so content stays clear of
     * both, and returns the insets unconsumed so child views still receive them; for example, bars
     * of 1, 2, 3, 4 give paddings left 1, top 2, right 3, bottom 4.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(Type.systemBars() or Type.displayCutout())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    override fun onActivityResult(granted: Boolean) {}
}

/**
 * Enabled from the start, so it takes every back press: it steps back through the WebView history
 * while any is left, and only then finishes the activity.
 */
class BackPressState(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.web.canGoBack()) activity.web.goBack() else activity.finish()
    }
}

class ClipboardListener(private val activity: MainActivity) : ClipboardManager.OnPrimaryClipChangedListener {
    override fun onPrimaryClipChanged() {
        // A change made while the activity is paused is dropped, not queued for later.
        if (!activity.isResumed) return
        // Only the first item is read; coerceToText turns a URI or intent item into text, and a
        // missing clip returns without calling the page.
        val text = activity.getClipboardManager().primaryClip?.getItemAt(0)?.coerceToText(activity) ?: return
        // quote makes a JSON string literal, so quotes and newlines in the text stay inside the
        // argument; for example, 1 becomes onClipboard("1").
        activity.evaluateJs("onClipboard(${quote(text.toString())})")
    }
}

/** Its methods run on a WebView thread, so launchers start on the UI thread. */
class JavascriptBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun saveFile(name: String, content: String) = activity.runOnUiThread {
        // A second call before the picker returns overwrites this pair, and the code 2 result
        // reads it back only once.
        activity.pendingRequests["save"] = name to content
        activity.folderPickerLauncher.launch(null)
    }
}

/**
 * Any WebView resource without an entry here is dropped by mapNotNull and is never granted.
 */
val PERMISSIONS = mapOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE to CAMERA, PermissionRequest.RESOURCE_AUDIO_CAPTURE to RECORD_AUDIO)

class MainChromeClient(private val activity: MainActivity) : WebChromeClient() {
    // An earlier callback still open is answered with null before the new one is stored, so each
    // callback gets exactly one answer; returning true tells the WebView that the app will answer
    // it.
    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback
        activity.openDocumentLauncher.launch(params.createIntent()
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE))
        return true
    }

    // For example, a request for video and audio capture asks for CAMERA and RECORD_AUDIO; a
    // request that maps to nothing is denied at once, without a dialog.
    override fun onPermissionRequest(request: PermissionRequest) {
        val permissions = request.resources.mapNotNull { PERMISSIONS[it] }
        if (permissions.isEmpty()) return request.deny()
        activity.pendingPermissionRequest = request
        activity.permissionLauncher.launch(permissions.toTypedArray())
    }
}

/** Codes: 0 file chooser, 1 web permissions, 2 save folder; 3 and 4, screen sharing, are to come. */
class MainResultCallback<T>(private val activity: MainActivity, private val code: Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) = with(activity) {
        when (code) {
            0 -> {
                val r = result as ActivityResult
                val clip = r.data?.clipData
                // A cancel gives null; several picks arrive in clipData, which wins over data; a
                // single pick arrives in data. Clearing the callback afterwards keeps
                // onShowFileChooser from answering it a second time.
                fileChooserCallback?.onReceiveValue(when {
                    r.resultCode != RESULT_OK -> null
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    else -> r.data?.data?.let { arrayOf(it) }
                })
                fileChooserCallback = null
            }
            1 -> pendingPermissionRequest?.run {
                val answers = result as Map<*, *>
                // A resource counts only if its mapped permission came back true; for example,
                // camera granted and microphone denied grants just the video capture resource, and
                // nothing granted denies the request.
                val granted = resources.filter { answers[PERMISSIONS[it]] == true }
                if (granted.isEmpty()) deny() else grant(granted.toTypedArray())
                pendingPermissionRequest = null
            }
            2 -> {
                // The pending pair is removed so that it is used once; a result with no pending
                // save does nothing, and a null tree means the picker was cancelled.
                val (name, content) = pendingRequests.remove("save") as Pair<*, *>? ?: return
                val tree = result as Uri? ?: return evaluateJs("onFileSaved(null, 'cancelled')")
                val args = try {
                    val fileName = sanitizeFileName(name as String)
                    // The tree URI names the picked folder; this turns its root into a document
                    // URI that createDocument accepts as the parent.
                    val folder = buildDocumentUriUsingTree(tree, getTreeDocumentId(tree))
                    // A null from createDocument or openOutputStream throws here and ends in the
                    // catch, so the page gets the error text instead.
                    val file = createDocument(contentResolver, folder, "application/octet-stream", fileName)!!
                    contentResolver.openOutputStream(file)!!.use { it.write((content as String).toByteArray()) }
                    // The page always gets onFileSaved(name, error) with exactly one of the two
                    // non-null.
                    quote(fileName) + ", null"
                } catch (e: Exception) {
                    "null, " + quote(e.toString())
                }
                evaluateJs("onFileSaved($args)")
            }
        }
    }
}
