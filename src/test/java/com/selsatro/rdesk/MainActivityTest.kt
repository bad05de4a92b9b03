/*
 * Robolectric tests drive a fully set-up MainActivity through the shadow of its WebView. Each test
 * calls the WebView clients, the JavaScript bridge or the clipboard as the page or the system
 * would. It answers the activity or permission dialog that was launched through the shadow
 * activity, then checks the last script evaluated in the page. Folder acts as the document
 * provider under the authority docs, so saves can be read back from a registered stream.
 */
package com.selsatro.rdesk

import android.Manifest.permission.*
import android.app.Activity.*
import android.content.*
import android.net.Uri
import android.os.*
import android.provider.DocumentsContract.*
import android.webkit.*
import android.webkit.PermissionRequest.*
import androidx.core.graphics.Insets
import androidx.core.view.*
import app.actions.JavascriptBridge
import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * This host is the default domain that WebViewAssetLoader serves, and start checks that the
 * activity loads this URL.
 */
const val URL = "https://appassets.androidplatform.net/assets/app.html"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() carries the activity through create, start and resume, so every test starts resumed
     * and the resume script has already run.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()!!
    val web = shadowOf(activity.web)
    /**
     * Being a getter, page gives the latest evaluated script each time it is read.
     */
    val page get() = web.lastEvaluatedJavascript
    val bridge = web.getJavascriptInterface("AndroidApp") as JavascriptBridge
    /**
     * Holds the permissions and the request code of the last permission dialog, which
     * webPermission uses to answer it.
     */
    val asked get() = shadowOf(activity).lastRequestedPermission

    /** Answers what the last launcher started, as the platform does. */
    fun answer(code: Int, data: Intent? = null) =
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, code, data) }

    /** The start as README runs it: prints what the WebView loads and what the page is served. */
    @Test
    fun start() {
        // A minimal GET for the page, passed through the activity's WebView client; the !! fails
        // the test if nothing is served.
        val served = web.webViewClient.shouldInterceptRequest(activity.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })!!
        val html = served.data.reader().readText()
        println("${web.lastLoadedUrl}\n${activity.web.settings.userAgentString}\n${served.mimeType} $html")
        assertEquals(URL, web.lastLoadedUrl)
        assertTrue(activity.web.settings.userAgentString.endsWith(" SampleRDeskAndroid/1.1.0"))
        assertTrue(html.contains("<title>RDesk</title>"))
        assertNotNull(ShareService.webListener)
    }

    @Test
    fun insets() {
        // Only systemBars insets are given, with no cutout, so the paddings must equal 1, 2, 3, 4
        // exactly.
        ViewCompat.dispatchApplyWindowInsets(activity.root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        activity.root.run { assertEquals(listOf(1, 2, 3, 4), listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)) }
    }

    @Test
    fun back() {
        // With two entries, canGoBack is true once: the first press goes back, and the second,
        // with one entry left, finishes the activity.
        web.pushEntryToHistory(URL)
        web.pushEntryToHistory("$URL#2")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resume() {
        // The guard on window.onAppResume keeps the call from throwing when the page defines no
        // such function.
        assertEquals("window.onAppResume && onAppResume()", page)
        assertTrue(activity.isResumed)
        controller.pause()
        assertFalse(activity.isResumed)
    }

    @Test
    fun fileChooser() {
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val uris = listOf(Uri.EMPTY, Uri.parse("a:b"))
        web.webChromeClient.onShowFileChooser(activity.web, { picked = it }, params)
        // Two URIs in clipData must reach the callback in order; the second chooser then shows
        // that a cancel gives null.
        answer(RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } })
        assertEquals(uris, picked!!.toList())
        web.webChromeClient.onShowFileChooser(activity.web, { picked = it }, params)
        answer(RESULT_CANCELED)
        assertNull(picked)
    }

    @Test
    fun webPermission() {
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += resources }
            override fun deny() { answers += "deny" }
        }
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED: the first round grants only the
        // camera, so just video capture is granted; the second round denies both, so the request
        // is denied.
        for (results in listOf(intArrayOf(0, -1), intArrayOf(-1, -1))) {
            web.webChromeClient.onPermissionRequest(request)
            assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        }
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE, "deny"), answers)
    }

    @Test
    fun save() {
        Robolectric.setupContentProvider(Folder::class.java, "docs")
        val file = ByteArrayOutputStream()
        // Folder names the new document a_b.txt, so bytes written to this URI land in file.
        shadowOf(activity.contentResolver).registerOutputStream(buildDocumentUri("docs", "a_b.txt"), file)
        // The name with a folder, a colon and a trailing space comes back as a_b.txt, and that
        // name is what onFileSaved reports.
        bridge.saveFile("dir/a:b.txt ", "hello")
        answer(RESULT_OK, Intent().setData(buildTreeDocumentUri("docs", "root")))
        assertEquals("hello", file.toString())
        assertEquals("onFileSaved(\"a_b.txt\", null)", page)
        bridge.saveFile("a", "")
        answer(RESULT_CANCELED)
        assertEquals("onFileSaved(null, 'cancelled')", page)
    }

    @Test
    fun clipboard() {
        activity.getClipboardManager().setPrimaryClip(ClipData.newPlainText("", "1"))
        assertEquals("onClipboard(\"1\")", page)
        controller.pause()
        // The activity is paused, so the page must still show the first call.
        activity.getClipboardManager().setPrimaryClip(ClipData.newPlainText("", "2"))
        assertEquals("onClipboard(\"1\")", page)
    }
}

/** Test-only storage behind the folder picker; of a provider only call() is used, which names the new document. */
class Folder : SearchRecentSuggestionsProvider() {
    /**
     * SearchRecentSuggestionsProvider rejects the provider in onCreate unless setupSuggestions was
     * called first.
     */
    init { setupSuggestions("docs", 1) }
    /**
     * createDocument passes the display name in extras under _display_name and reads the new URI
     * from EXTRA_URI in the bundle returned here.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) =
        Bundle().apply { putParcelable(EXTRA_URI, buildDocumentUri("docs", extras!!.getString("_display_name"))) }
}
