/*
 * Drives MainActivity under Robolectric through its storefront WebView. The tests cover the
 * splash, offline and error screens, link routing, downloads, file upload, location, back
 * handling, the biometric offer and lock, saved state and lifecycle. Each test calls launch, which
 * sets the shadow network's capabilities before the activity is built, so the activity's first
 * network check already sees the chosen state. The helpers take the WebView's client and chrome
 * client from its shadow and call their callbacks directly, as the engine would. They then read
 * the outcome from shadows: last loaded URL, next started activity, toasts, dialogs and overlay
 * visibility. Delayed work runs only when later idles the main looper for a given span.
 */
package com.renbeto.customer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Set by launch. Every getter below reads through it, so calling one before launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters rather than stored values, so after controller.recreate they resolve to
     * the new activity and its new WebView.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * Whatever clients the activity installed on its WebView; the tests call their callbacks in
     * place of the engine.
     */
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient

    /**
     * Builds capabilities holding exactly the given constants; with no arguments the set is empty,
     * which the tests use to mean offline.
     */
    private fun capabilities(vararg capability: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { caps ->
            capability.forEach { shadowOf(caps).addCapability(it) }
        }

    /**
     * Changes only what a later query for the active network returns; registered callbacks are not
     * told, which is what reportNetwork is for.
     */
    private fun network(online: Boolean) = shadowOf(connectivity).setNetworkCapabilities(
        connectivity.activeNetwork,
        if (online) capabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED) else capabilities()
    )

    /**
     * Calls onCapabilitiesChanged on every registered callback, as the system would. It leaves the
     * queried capabilities unchanged, so tests that go online call network(true) first.
     */
    private fun reportNetwork(vararg capability: Int) = shadowOf(connectivity).networkCallbacks
        .forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities(*capability)) }

    /**
     * The network is set before setup so that creation already sees it. Setup runs the activity up
     * to resumed, and later(0) then runs tasks posted with no delay.
     */
    private fun launch(online: Boolean = true) {
        network(online)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        later(0)
    }

    /**
     * Runs every main-looper task that comes due within millis; 0 runs only tasks due now.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * The URL last passed to the WebView for loading, or null when nothing was loaded.
     */
    private fun loaded() = shadowOf(web).lastLoadedUrl
    /**
     * Removes and returns the next started activity's intent, or null, so each call consumes one
     * start.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * A fake GET request made by a user gesture and not a redirect; mainFrame false stands for a
     * subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * A response with the given HTTP status and no body; only the status matters to the tests.
     */
    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", emptyMap(), null)
    /**
     * False means the WebView loads the URL itself; true means the activity took the link and the
     * WebView does nothing.
     */
    private fun link(url: String) = client.shouldOverrideUrlLoading(web, request(url))

    /**
     * Sets what the shadow BiometricManager reports: whether authentication is possible, and that
     * the authenticator is strong.
     */
    private fun strongBiometric(available: Boolean) {
        val manager = Shadow.extract<ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        )
        manager.setCanAuthenticate(available)
        manager.setAuthenticatorType(BIOMETRIC_STRONG)
    }

    // Lets the prompt show, answers it as the sensor would, and lets the answer reach the activity.
    private fun answerPrompt(answer: () -> Unit) {
        later(1000)
        answer()
        later(1000)
    }

    /**
     * The tests write and read the flag biometric_enabled in this file to start the app locked or
     * to check the offer's result.
     */
    private fun security() = app.getSharedPreferences("ucc_security", Context.MODE_PRIVATE)

    /**
     * The 1000 ms step lets delayed work posted on finish run, such as the splash removal seen in
     * the first test.
     */
    private fun finishPage(url: String = HOME) {
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        later(1000)
    }

    /**
     * A single image request; the test expects the activity to wrap it in an ACTION_CHOOSER
     * intent.
     */
    private val fileRequest = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /**
     * answered false means the callback was never called; answered true with uris null means an
     * empty or cancelled answer.
     */
    private class FileAnswer : ValueCallback<Array<Uri>> {
        var answered = false
        var uris: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            answered = true
            uris = value
        }
    }

    /**
     * allowed stays null until the activity answers, so null in an assertion means the answer is
     * still pending; retain is ignored.
     */
    private class LocationAnswer : GeolocationPermissions.Callback {
        var allowed: Boolean? = null
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
            allowed = allow
        }
    }

    // 1. Open the storefront
    @Test
    fun onlineStartLoadsTheStorefrontBehindTheSplashUntilThePageFinishes() {
        launch()
        assertEquals(HOME, loaded())
        // The default user agent is expected to keep its text and gain an app suffix at the end.
        assertTrue(web.settings.userAgentString.endsWith(" MarketLaneAndroid/1.0"))
        assertTrue(shown(R.id.splashOverlay))

        // Partial progress, here 40, shows the bar; 100 hides it.
        client.onPageStarted(web, HOME, null)
        chrome.onProgressChanged(web, 40)
        assertTrue(shown(R.id.pageProgress))
        chrome.onProgressChanged(web, 100)
        assertFalse(shown(R.id.pageProgress))

        client.onPageFinished(web, HOME)
        // Finishing does not hide the splash at once; only after 500 ms of clock does the WebView
        // show alone.
        assertTrue(shown(R.id.splashOverlay))
        later(500)
        assertFalse(shown(R.id.splashOverlay))
        assertTrue(shown(R.id.webView))
    }

    // 2. Offline start and reconnect
    @Test
    fun offlineStartWaitsForAValidatedNetworkThenLoadsTheFailedPage() {
        // Offline at launch: the offline screen shows and nothing is requested.
        launch(online = false)
        assertTrue(shown(R.id.offlineOverlay))
        assertEquals("You're offline", text(R.id.offlineTitle))
        assertNull(loaded())

        // INTERNET without VALIDATED is not enough to leave the offline screen or start loading.
        reportNetwork(NET_CAPABILITY_INTERNET)
        assertTrue(shown(R.id.offlineOverlay))
        assertNull(loaded())

        network(true)
        reportNetwork(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        assertFalse(shown(R.id.offlineOverlay))
        assertEquals(HOME, loaded())

        // A page that fails offline later still finishes, as WebView reports it, and reloads on reconnect.
        network(false)
        // CART fails by host lookup while offline, so it becomes the page that reconnecting
        // reloads instead of HOME.
        client.onPageStarted(web, CART, null)
        client.onReceivedError(web, request(CART), hostLookupError)
        client.onPageFinished(web, CART)
        network(true)
        reportNetwork(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        assertFalse(shown(R.id.offlineOverlay))
        assertEquals(CART, loaded())
    }

    @Test
    fun aNetworkLostAfterThePageLoadedLeavesThePageUp() {
        launch()
        finishPage()
        // Every callback is told the network is gone; the test expects the finished page to stay
        // visible with no offline screen.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        assertFalse(shown(R.id.offlineOverlay))
    }

    // 3. Try Again
    @Test
    fun tryAgainShowsOfflineWhenOfflineElseLoadsTheFailedThenTheCurrentPage() {
        launch()
        // A main-frame host lookup failure while online gets the generic load-failure title.
        client.onReceivedError(web, request(CART), hostLookupError)
        assertEquals("We couldn't load this page", text(R.id.offlineTitle))

        // Retrying while offline only retitles the screen; the last load stays HOME, so CART is
        // not requested.
        network(false)
        click(R.id.retryButton)
        assertTrue(shown(R.id.offlineOverlay))
        assertEquals("You're offline", text(R.id.offlineTitle))
        assertEquals(HOME, loaded())

        // Once online, retry loads the failed URL, CART.
        network(true)
        click(R.id.retryButton)
        assertFalse(shown(R.id.offlineOverlay))
        assertEquals(CART, loaded())

        // After CART has finished, retry no longer targets it; ORDERS is pushed as the current
        // history entry, and retry loads that.
        finishPage(CART)
        shadowOf(web).pushEntryToHistory(ORDERS)
        click(R.id.retryButton)
        assertEquals(ORDERS, loaded())
    }

    // 4. Load errors
    @Test
    fun mainFrameErrorsShowTheirScreenWhileSubresourceErrorsAndClientErrorsDoNot() {
        launch()
        // A failed image is not the main frame, and 404 is a client error, so neither shows the
        // error screen.
        client.onReceivedError(web, request("${HOME}logo.png", mainFrame = false), hostLookupError)
        client.onReceivedHttpError(web, request(CART), response(404))
        assertFalse(shown(R.id.offlineOverlay))

        // A 503 counts as a server failure: the screen appears with the unavailable title.
        client.onReceivedHttpError(web, request(CART), response(503))
        assertTrue(shown(R.id.offlineOverlay))
        assertEquals("Temporarily unavailable", text(R.id.offlineTitle))

        // A later host lookup error retitles the same screen; once the network is reported
        // offline, the same error gives the offline title instead.
        client.onReceivedError(web, request(CART), hostLookupError)
        assertEquals("We couldn't load this page", text(R.id.offlineTitle))

        network(false)
        client.onReceivedError(web, request(CART), hostLookupError)
        assertEquals("You're offline", text(R.id.offlineTitle))
    }

    @Test
    fun anSslErrorCancelsTheLoadAndShowsTheSecureConnectionScreen() {
        launch()
        var cancelled = false
        // Records whether the activity cancels; the test expects cancel rather than proceed.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // An untrusted-certificate error for CART, with no certificate attached.
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, CART))
        assertTrue(cancelled)
        assertTrue(shown(R.id.offlineOverlay))
        assertEquals("Secure connection problem", text(R.id.offlineTitle))
    }

    // 5. Link routing
    @Test
    fun trustedHttpsStaysInTheAppAndEveryOtherLinkGoesToItsOutsideApp() {
        launch()
        // HTTPS on the home host stays in the app, as does the bare domain, so no activity starts.
        assertFalse(link("${HOME}deals"))
        assertFalse(link("https://marketlane.example/"))
        assertNull(started())

        // Plain HTTP on the home host and HTTPS on another subdomain both leave the app as
        // ACTION_VIEW with the URL unchanged.
        for (url in listOf("http://www.marketlane.example/", "https://shop.marketlane.example/")) {
            assertTrue(link(url))
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // Each non-web scheme maps to its own action: tel to DIAL, mailto to SENDTO, geo to VIEW.
        assertTrue(link("tel:+15550100"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        assertTrue(link("mailto:help@marketlane.example"))
        assertEquals(Intent.ACTION_SENDTO, started().action)
        assertTrue(link("geo:0,0?q=market"))
        assertEquals(Intent.ACTION_VIEW, started().action)
    }

    @Test
    fun intentLinksReachOnlyBrowsableAppsOrAnHttpsFallback() {
        launch()
        // Registers an outside activity whose filter takes browsable VIEW intents for the shop
        // scheme, so the parsed intent has somewhere to go.
        val viewer = ComponentName("com.other.app", "com.other.app.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            viewer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("shop")
            }
        )
        // The intent URI names a component, but the started intent is expected to have none and to
        // carry BROWSABLE. It can therefore reach only activities that accept browsable links.
        assertTrue(link("intent://item/7#Intent;scheme=shop;action=android.intent.action.VIEW;component=com.other.app/.Hidden;end"))
        val opened = started()
        assertNull(opened.component)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))

        val fallback = "https://www.other.example/item/7"
        // No activity takes the scheme nothing, so the encoded HTTPS fallback URL opens instead.
        assertTrue(link("intent://item/7#Intent;scheme=nothing;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, started().dataString)

        // A fallback that is not HTTPS opens nothing, yet the link is still consumed.
        assertTrue(link("intent://item/7#Intent;scheme=nothing;S.browser_fallback_url=${Uri.encode("javascript:alert(1)")};end"))
        assertNull(started())
    }

    @Test
    fun aLinkNoAppCanOpenShowsAToastAndIsConsumed() {
        launch()
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, which the activity is expected to turn into a toast.
        shadowOf(app).checkActivities(true)
        assertTrue(link("unknown:thing"))
        assertEquals("No compatible application was found.", ShadowToast.getTextOfLatestToast())
    }

    // 6. Downloads
    @Test
    fun aTrustedDownloadIsEnqueuedWithTheSessionAndAnUntrustedOneGoesOutside() {
        launch()
        val url = "${HOME}files/menu.pdf"
        // The cookie is set for the download URL so that the queued request can be checked for it.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The arguments are URL, user agent, content disposition, MIME type and length; the file
        // name comes from the disposition.
        shadowOf(web).downloadListener.onDownloadStart(url, "Agent/1", "attachment; filename=menu.pdf", "application/pdf", 10)

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val queued = shadowOf(downloads.getRequest(0))
        assertEquals(url, queued.uri.toString())
        assertTrue(queued.destination.toString().endsWith("/Download/menu.pdf"))
        // The shadow keeps headers as pairs; a map makes them easy to look up by name.
        val headers = queued.requestHeaders.associate { it.first to it.second }
        assertEquals("Agent/1", headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("Downloading menu.pdf", ShadowToast.getTextOfLatestToast())

        val outside = "https://files.other.example/menu.pdf"
        // A file on another host is not queued, so the count stays 1; it opens outside with
        // ACTION_VIEW instead.
        shadowOf(web).downloadListener.onDownloadStart(outside, "Agent/1", "", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals(outside, started().dataString)
    }

    // 7. File upload
    @Test
    fun aFileRequestOpensAChooserAndItsAnswerReachesThePage() {
        launch()
        val picked = Uri.parse("content://media/images/1")
        val first = FileAnswer()
        // Returning true means the activity kept the callback and will answer it itself.
        assertTrue(chrome.onShowFileChooser(web, first, fileRequest))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // RESULT_OK with one data Uri is parsed by FileChooserParams.parseResult into a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), first.uris)

        val cancelled = FileAnswer()
        chrome.onShowFileChooser(web, cancelled, fileRequest)
        // A cancelled pick still answers the page, with null, so the WebView is not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered)
        assertNull(cancelled.uris)

        // A second request while the first is pending makes the activity answer the first with
        // null.
        val replaced = FileAnswer()
        chrome.onShowFileChooser(web, replaced, fileRequest)
        chrome.onShowFileChooser(web, FileAnswer(), fileRequest)
        assertTrue(replaced.answered)
        assertNull(replaced.uris)
    }

    // 8. Location
    @Test
    fun locationIsRefusedToUntrustedOriginsAndAskedOfAndroidForTrustedOnes() {
        launch()
        val untrusted = LocationAnswer()
        // An untrusted origin is refused at once, without asking Android for any permission.
        chrome.onGeolocationPermissionsShowPrompt("https://www.other.example", untrusted)
        assertEquals(false, untrusted.allowed)
        assertNull(shadowOf(activity).lastRequestedPermission)

        val asked = LocationAnswer()
        // For HOME the answer waits on Android's permission request, so nothing is answered yet.
        chrome.onGeolocationPermissionsShowPrompt(HOME, asked)
        val permissionRequest = shadowOf(activity).lastRequestedPermission
        assertNull(asked.allowed)
        // One denied and one granted result is expected to be enough to allow location.
        activity.onRequestPermissionsResult(
            permissionRequest.requestCode,
            permissionRequest.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(true, asked.allowed)

        // With fine location already held, the answer comes at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val held = LocationAnswer()
        chrome.onGeolocationPermissionsShowPrompt(HOME, held)
        assertEquals(true, held.allowed)
    }

    // 9. Back
    @Test
    fun backHidesAnErrorScreenThenGoesBackThenLeaves() {
        launch()
        // A 500 shows the error screen; the first back only hides it, neither navigating nor
        // finishing.
        client.onReceivedHttpError(web, request(CART), response(500))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.offlineOverlay))
        assertFalse(activity.isFinishing)

        // With history available, back calls goBack once and the activity stays.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        // With no history left, back finishes the activity.
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // 10. Biometric offer
    @Test
    fun protectionIsOfferedOnceAndOnlyASuccessfulPromptTurnsItOn() {
        strongBiometric(true)
        launch()
        finishPage()
        // A strong biometric is available, so the first finished page brings up the offer dialog.
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Protect MarketLane?", shadowOf(offer).title)

        // A cancelled prompt leaves protection off, and the same dialog's button still works for a
        // second try.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
        assertFalse(security().getBoolean("biometric_enabled", false))

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertTrue(security().getBoolean("biometric_enabled", false))

        // After the flag is on, a later page finish shows no new dialog.
        ShadowAlertDialog.reset()
        finishPage()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    // 11. Biometric lock
    @Test
    fun theLockOpensTheStorefrontOnlyOnSuccessAndOnlyOnce() {
        strongBiometric(true)
        // The flag is set before launch, so the activity starts locked and loads nothing.
        security().edit().putBoolean("biometric_enabled", true).apply()
        launch()
        assertTrue(shown(R.id.biometricOverlay))
        assertNull(loaded())

        // Lockout keeps the overlay up with the retry message and still loads nothing.
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts") }
        assertTrue(shown(R.id.biometricOverlay))
        assertEquals("MarketLane is locked. Tap below to try again.", text(R.id.biometricMessage))
        assertNull(loaded())

        click(R.id.biometricUnlockButton)
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertFalse(shown(R.id.biometricOverlay))
        assertEquals(HOME, loaded())

        // After the first unlock, a second successful prompt must not reload HOME, so the last
        // load stays CART.
        web.loadUrl(CART)
        click(R.id.biometricUnlockButton)
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals(CART, loaded())
    }

    @Test
    fun withoutAUsableBiometricTheLockSendsTheUserToSecuritySettings() {
        strongBiometric(false)
        security().edit().putBoolean("biometric_enabled", true).apply()
        launch()
        // Lets the activity's posted biometric check run before the screen is read.
        later(1000)
        assertEquals("Biometric unavailable", text(R.id.biometricTitle))
        assertFalse(shown(R.id.biometricUnlockButton))
        assertTrue(shown(R.id.biometricSettingsButton))
        assertNull(loaded())

        click(R.id.biometricSettingsButton)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started().action)
    }

    // 12. Saved state
    @Test
    fun aRecreatedActivityRestoresItsHistoryInsteadOfLoadingHome() {
        launch()
        // CART is pushed into the history that recreate saves. The new activity is expected to
        // restore that state rather than load HOME.
        shadowOf(web).pushEntryToHistory(CART)
        controller.recreate()
        later(0)
        assertEquals(CART, loaded())
    }

    @Test
    fun aLockedActivityRestoresItsHistoryOnlyAfterUnlock() {
        strongBiometric(true)
        launch()
        shadowOf(web).pushEntryToHistory(CART)
        // The flag is set after the first launch, so only the recreated activity starts locked.
        security().edit().putBoolean("biometric_enabled", true).apply()
        controller.recreate()
        later(1000)
        assertNull(loaded())

        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals(CART, loaded())
    }

    // 13. Lifecycle
    @Test
    fun theNetworkCallbackLivesFromStartToStopAndDestroyAnswersPendingRequests() {
        launch()
        // Exactly one callback is registered while started; stop removes it and start registers
        // one again, never two.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        controller.pause().stop()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        controller.start().resume()
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        val file = FileAnswer()
        chrome.onShowFileChooser(web, file, fileRequest)
        val location = LocationAnswer()
        chrome.onGeolocationPermissionsShowPrompt(HOME, location)
        // Destroy must answer both pending requests: the file callback with null and location with
        // false.
        controller.pause().stop().destroy()
        assertTrue(file.answered)
        assertNull(file.uris)
        assertEquals(false, location.allowed)
    }

    companion object {
        /**
         * All three pages are on the trusted HTTPS host, so the tests treat them as in-app pages.
         */
        private const val HOME = "https://www.marketlane.example/"
        private const val CART = "https://www.marketlane.example/cart"
        private const val ORDERS = "https://www.marketlane.example/orders"
    }
}
