// Stand-in for the WebView engine's FileChooserParams.parseResult: Android hands it to the
// device's WebView package, which Robolectric's host does not have. Like the engine, it gives the
// picked files' Uris, or null when the picker was cancelled or returned nothing.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
