/*
 * Launches the package's launcher activity under Robolectric, as the launcher would, and prints
 * what the screen shows. It marks the network online unless the network property is offline. After
 * setup it idles the main looper and lists each visible overlay with its visible text children. It
 * then prints the URL the WebView was asked to load.
 */
package com.renbeto.customer

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's start, with Robolectric as its host: launches MainActivity as the launcher does and
 * prints what the screen shows. Not part of the test run; the README gives its command, and
 * -Dnetwork=offline reports the device's network as offline.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Any value but offline, including an unset property, gives the active network INTERNET
        // and VALIDATED before the activity is built.
        if (System.getProperty("network") != "offline") {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
        // Resolves the manifest's launcher intent; the !! fails when the package declares no
        // launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs only tasks due now; delayed work stays queued, since the clock does not move.
        shadowOf(Looper.getMainLooper()).idle()

        // Only direct TextView children are printed; text nested deeper inside an overlay is
        // skipped.
        for (id in listOf(R.id.splashOverlay, R.id.offlineOverlay, R.id.biometricOverlay)) {
            val overlay = activity.findViewById<ViewGroup>(id)
            if (overlay.visibility != View.VISIBLE) continue
            println("Showing: ${activity.resources.getResourceEntryName(id)}")
            for (i in 0 until overlay.childCount) {
                val child = overlay.getChildAt(i)
                if (child is TextView && child.visibility == View.VISIBLE) println("  ${child.text}")
            }
        }
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Prints null when nothing was loaded, as when offline or locked.
        println("WebView asked to load: ${shadowOf(webView).lastLoadedUrl}")
    }
}
