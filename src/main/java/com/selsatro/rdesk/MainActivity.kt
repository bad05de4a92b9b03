/*
 * Hosts one full-screen WebView that loads a bundled HTML app through WebViewAssetLoader and gives
 * the page native access through a JavaScript object named AndroidApp. Activity-result launchers
 * are created as fields, and most of them send results to MainResultCallback with a distinct
 * integer code. Helper classes receive this activity, and the public mutable fields (pending
 * requests, chooser callback, permission request, resume flag) are state shared with them.
 * onCreate sets up the window, WebView, layout, system bars, the ShareService hook, the clipboard
 * listener and back handling in that order. onDestroy detaches the service hook and the clipboard
 * listener before destroying the WebView.
 */
package com.selsatro.rdesk

import app.actions.AssetWebViewClient
import app.actions.BackPressState
import app.actions.ClipboardListener
import app.actions.InsetsPaddingListener
import app.actions.JavascriptBridge
import app.actions.MainChromeClient
import app.actions.MainResultCallback
import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate, so code that may run earlier must check isInitialized, as
     * evaluateJs does.
     */
    lateinit var web: WebView
    lateinit var root: FrameLayout
    /**
     * ConcurrentHashMap rejects null keys and values, so every entry must be non-null.
     */
    val pendingRequests = ConcurrentHashMap<String, Any>()
    /**
     * Starts false and is true only between onResume and onPause.
     */
    @get:JvmName("isPageResumed") var isResumed = false
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var pendingPermissionRequest: PermissionRequest? = null
    val clipboardListener = ClipboardListener(this)

    /**
     * registerForActivityResult must run before the activity is STARTED, and field initialisation
     * satisfies that. The codes 0 to 3 here, and 4 for ShareService, let the single callback class
     * tell its sources apart.
     */
    val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainResultCallback(this, 0)
    )

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        MainResultCallback(this, 1)
    )

    val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
        MainResultCallback(this, 2)
    )

    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        InsetsPaddingListener()
    )

    val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainResultCallback(this, 3)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Edge-to-edge: draw behind the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and later use WindowCompat, while older releases OR the legacy layout flags
            // into the existing visibility bits.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // 2. Asset handler serving the bundled assets under /assets/
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // 3. WebView
        web = WebView(this).apply {
            settings.apply {
                javaScriptEnabled    = true
                domStorageEnabled    = true
                allowFileAccess      = false
                allowContentAccess   = false
                setSupportZoom(false)
                builtInZoomControls  = false
                mediaPlaybackRequiresUserGesture = false
                cacheMode            = WebSettings.LOAD_DEFAULT
                mixedContentMode     = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                textZoom             = 100
                // Inside settings.apply this reads the current default agent, so the marker is
                // appended to it.
                userAgentString      = "$userAgentString SampleRDeskAndroid/1.1.0"
            }
            overScrollMode           = View.OVER_SCROLL_NEVER
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // this@MainActivity is needed because plain this inside apply is the WebView.
            addJavascriptInterface(JavascriptBridge(this@MainActivity), "AndroidApp")
            webViewClient  = AssetWebViewClient(assetLoader)
            webChromeClient = MainChromeClient(this@MainActivity)
        }

        // 4. Layout — root FrameLayout hosting the WebView
        root = FrameLayout(this).apply {
            addView(web)
        }
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsPaddingListener())
        // The ARGB literal is a Long because it exceeds Int.MAX_VALUE, so toInt keeps the same 32
        // bits as a colour int.
        root.setBackgroundColor(0xFF00172B.toInt())

        // 5. System bars
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The hidden bars reappear temporarily when the user swipes from an edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 6. Load app
        web.loadUrl("https://appassets.androidplatform.net/assets/app.html")

        // 7. Give ShareService a callback into this activity
        ShareService.webListener = MainResultCallback(this, 4)

        // 8. Clipboard listener
        getClipboardManager().addPrimaryClipChangedListener(clipboardListener)

        // 9. Back press
        onBackPressedDispatcher.addCallback(this, BackPressState(this))
    }

    override fun onDestroy() {
        ShareService.webListener = null
        stopService(Intent(this, ShareService::class.java))
        getClipboardManager().removePrimaryClipChangedListener(clipboardListener)
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs after the listeners are removed, and super.onDestroy comes last.
        web.destroy()
        super.onDestroy()
    }

    override fun onPause()  { isResumed = false; super.onPause() }
    override fun onResume() {
        super.onResume()
        isResumed = true
        // The guard makes this a no-op when the page defines no onAppResume.
        evaluateJs("window.onAppResume && onAppResume()")
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    val hasNotificationPermission: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    // Keeps only the last path segment, replaces characters not allowed in file names,
    // trims leading/trailing dots and spaces and limits the length to 120 characters.
    fun sanitizeFileName(name: String): String {
        // Example: "dir/a:b?.txt " gives "a:b?.txt ", which becomes "a_b_.txt " and then
        // "a_b_.txt". Input "..." trims to empty and returns "file".
        val baseName = name.substringAfterLast('/').substringAfterLast('\\')
        // The class also covers control characters U+0000 to U+001F, and both slash kinds are
        // already gone after the step above.
        val cleaned = Regex("[:*?\"<>|\\u0000-\\u001f]").replace(baseName, "_")
        val trimmed = cleaned.trim('.', ' ').take(120)
        return if (trimmed.isEmpty()) "file" else trimmed
    }

    fun getClipboardManager() =
        getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

    fun evaluateJs(js: String) {
        if (::web.isInitialized) {
            // WebView calls must happen on the thread that created it. The null callback discards
            // the script's result.
            web.evaluateJavascript(js, null)
        }
    }
}
