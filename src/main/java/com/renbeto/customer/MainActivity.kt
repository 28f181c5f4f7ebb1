/*
 * Hosts a single WebView storefront inside the activity, optionally locked behind strong-biometric
 * authentication whose on/off flag lives in shared preferences. onCreate binds the views,
 * configures the WebView, back handling and downloads, then either shows the lock or goes straight
 * to continueIntoStorefront, which restores saved WebView history or loads the home URL. The
 * WebViewClient callbacks, the network callback and the retry button share lastFailedUrl and
 * waitingForNetwork to decide which overlay is shown and which URL a reload targets. Only https
 * URLs on the trusted hosts load in-app or get location and downloads; other links are handed to
 * external apps. File, location and storage requests are parked in fields until their
 * activity-result launchers answer.
 */
package com.renbeto.customer

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : AppCompatActivity() {

    /**
     * Snapshot of the download listener's arguments, with nulls already replaced, kept across the
     * storage-permission request so startDownload can run after the user answers.
     */
    data class PendingDownload(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String
    )

    private lateinit var webView: WebView
    private lateinit var splashOverlay: LinearLayout
    private lateinit var pageProgress: ProgressBar
    private lateinit var offlineOverlay: LinearLayout
    private lateinit var offlineTitle: TextView
    private lateinit var offlineMessage: TextView
    private lateinit var retryButton: Button

    private lateinit var biometricOverlay: LinearLayout
    private lateinit var biometricTitle: TextView
    private lateinit var biometricMessage: TextView
    private lateinit var biometricUnlockButton: Button
    private lateinit var biometricSettingsButton: Button

    private lateinit var connectivityManager: ConnectivityManager
    /**
     * URL of the last main-frame failure; retry and reconnect reload it first, then fall back to
     * webView.url and then homeUrl. Only onPageFinished clears it, and only when no error overlay
     * is showing.
     */
    private var lastFailedUrl: String? = null
    private var networkCallbackRegistered = false
    /**
     * True while the overlay should clear itself on reconnect. showOfflineState sets it,
     * showErrorState sets it to its argument (false from every caller here), and onPageStarted
     * leaves the overlay up while it is true.
     */
    private var waitingForNetwork = false
    /**
     * Guard so continueIntoStorefront restores or loads the page at most once per activity
     * instance, even if a later unlock succeeds again.
     */
    private var storefrontStarted = false
    /**
     * savedInstanceState held back while the lock is shown; continueIntoStorefront consumes it and
     * onSaveInstanceState re-saves it if the activity is still locked.
     */
    private var pendingWebViewState: Bundle? = null

    private val biometricPreferences: SharedPreferences by lazy {
        getSharedPreferences("ucc_security", MODE_PRIVATE)
    }

    /**
     * Read from preferences on every access, so enabling protection now only changes which branch
     * the next onCreate takes.
     */
    private val biometricEnabled: Boolean
        get() = biometricPreferences.getBoolean(BIOMETRIC_ENABLED_KEY, false)

    private val homeUrl = "https://www.marketlane.example/"
    /**
     * Compared after lowercasing and by exact match, so a subdomain not listed here is not
     * trusted.
     */
    private val trustedHosts = setOf(
        "marketlane.example",
        "www.marketlane.example"
    )

    /**
     * At most one outstanding WebView file-chooser callback; it is completed with URIs or null and
     * then cleared, whether it is replaced, answered or the activity is destroyed.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            // parseResult turns the result code and data into the chosen URIs, or null when
            // nothing was picked, and the page receives that value.
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            callback.onReceiveValue(uris)
            filePathCallback = null
        }

    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * Location counts as granted if either the fine or the coarse permission comes back granted.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true

            val origin = pendingGeolocationOrigin
            val callback = pendingGeolocationCallback

            if (origin != null && callback != null) {
                // The retain argument is false, so the WebView asks again for this origin on later
                // requests instead of remembering the answer.
                callback.invoke(origin, granted, false)
            }

            pendingGeolocationOrigin = null
            pendingGeolocationCallback = null
        }

    private var pendingDownload: PendingDownload? = null
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val queuedDownload = pendingDownload
            // Cleared before the grant is checked, so a denial also drops the queued download
            // rather than leaving it for a later request.
            pendingDownload = null

            if (granted && queuedDownload != null) {
                startDownload(queuedDownload)
            } else {
                Toast.makeText(this, "Download permission was not granted.", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Treats the default network as online only when it has both the internet and validated
     * capabilities, the same test isCurrentlyOnline uses. ConnectivityManager delivers these
     * callbacks off the main thread, so each result is posted to the UI thread before any view is
     * touched.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val online = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            runOnUiThread { handleConnectivityChange(online) }
        }

        override fun onLost(network: Network) {
            runOnUiThread { handleConnectivityChange(false) }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate for the splash theme to be handled.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        splashOverlay = findViewById(R.id.splashOverlay)
        pageProgress = findViewById(R.id.pageProgress)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        offlineTitle = findViewById(R.id.offlineTitle)
        offlineMessage = findViewById(R.id.offlineMessage)
        retryButton = findViewById(R.id.retryButton)

        biometricOverlay = findViewById(R.id.biometricOverlay)
        biometricTitle = findViewById(R.id.biometricTitle)
        biometricMessage = findViewById(R.id.biometricMessage)
        biometricUnlockButton = findViewById(R.id.biometricUnlockButton)
        biometricSettingsButton = findViewById(R.id.biometricSettingsButton)

        // Assigned before configureWebView and the storefront start, because the client callbacks
        // and loadInitialPage call isCurrentlyOnline.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        configureWebView()
        configureBackNavigation()
        configureDownloads()

        retryButton.setOnClickListener { retryCurrentPage() }
        biometricUnlockButton.setOnClickListener { authenticateForAppUnlock() }
        biometricSettingsButton.setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "Please open your device security settings.", Toast.LENGTH_LONG).show()
            }
        }

        // Held instead of being restored here, so the saved history is not loaded into the WebView
        // until the lock is passed.
        pendingWebViewState = savedInstanceState

        if (biometricEnabled) {
            showBiometricLock()
        } else {
            continueIntoStorefront()
        }
    }

    /**
     * Hides the lock and shows the storefront. restoreState returns null when the bundle has no
     * WebView history; a first launch has a null savedState; either case falls through to
     * loadInitialPage.
     */
    private fun continueIntoStorefront() {
        if (storefrontStarted) return

        storefrontStarted = true
        biometricOverlay.visibility = View.GONE

        val savedState = pendingWebViewState
        pendingWebViewState = null

        if (savedState == null || webView.restoreState(savedState) == null) {
            loadInitialPage()
        }
    }

    /**
     * True only when the device has strong-class biometric hardware with an enrolment ready; every
     * prompt and the offer dialog check this first.
     */
    private fun canUseStrongBiometric(): Boolean {
        val manager = BiometricManager.from(this)
        return manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Without strong biometrics the overlay swaps the unlock button for a security-settings button
     * and the storefront stays locked. Otherwise it opens a prompt whose success calls
     * continueIntoStorefront. An error, including the Cancel button, only resets the overlay
     * message for another tap. A single failed match leaves the prompt open and updates the text.
     */
    private fun authenticateForAppUnlock() {
        if (!canUseStrongBiometric()) {
            biometricOverlay.visibility = View.VISIBLE
            biometricTitle.text = "Biometric unavailable"
            biometricMessage.text =
                "MarketLane biometric protection is enabled, but this phone does not currently have an available fingerprint or supported biometric. Check your device security settings."
            biometricUnlockButton.visibility = View.GONE
            biometricSettingsButton.visibility = View.VISIBLE
            return
        }

        biometricTitle.text = "Welcome Back"
        biometricMessage.text = "Use your fingerprint or face to securely unlock MarketLane."
        biometricUnlockButton.visibility = View.VISIBLE
        biometricSettingsButton.visibility = View.GONE

        // Callbacks run on the main executor, so they can change views directly.
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    biometricOverlay.visibility = View.VISIBLE
                    biometricMessage.text = "MarketLane is locked. Tap below to try again."
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    biometricMessage.text = "Biometric not recognised. Please try again."
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)
                    biometricMessage.text = "Verified"
                    continueIntoStorefront()
                }
            }
        )

        // Confirmation is turned off so a passive biometric such as face can finish without an
        // extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock MarketLane")
            .setSubtitle("Local stores. Fast delivery.")
            .setDescription("Confirm your fingerprint or face to continue.")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(false)
            .build()

        prompt.authenticate(promptInfo)
    }

    /**
     * Hides the splash, error overlay, progress bar and page behind the lock. INVISIBLE keeps the
     * WebView laid out; onPageFinished makes it visible again.
     */
    private fun showBiometricLock() {
        splashOverlay.visibility = View.GONE
        offlineOverlay.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        pageProgress.visibility = View.GONE
        biometricOverlay.visibility = View.VISIBLE
        biometricTitle.text = "Welcome Back"
        biometricMessage.text = "Use your fingerprint or face to securely unlock MarketLane."
        biometricUnlockButton.visibility = View.VISIBLE
        biometricSettingsButton.visibility = View.GONE

        // The prompt is posted 350 ms later on the overlay, so it opens after this layout pass
        // rather than in the middle of onCreate.
        biometricOverlay.postDelayed({ authenticateForAppUnlock() }, 350L)
    }

    /**
     * Runs 700 ms after every finished page. The shown flag is written before the dialog appears,
     * so the offer shows at most once, even if it is dismissed. If no strong biometric is
     * available yet, no flag is written, and a later page load tries again.
     */
    private fun maybeOfferBiometricProtection() {
        if (biometricPreferences.getBoolean(BIOMETRIC_OFFER_SHOWN_KEY, false)) return
        if (!canUseStrongBiometric()) return

        biometricPreferences.edit().putBoolean(BIOMETRIC_OFFER_SHOWN_KEY, true).apply()

        AlertDialog.Builder(this)
            .setTitle("Protect MarketLane?")
            .setMessage("Use your fingerprint or face to unlock MarketLane on this phone. Your biometric information stays protected by Android.")
            .setPositiveButton("Enable") { _, _ -> enableBiometricProtection() }
            .setNegativeButton("Not Now") { dialog, _ -> dialog.dismiss() }
            .setCancelable(true)
            .show()
    }

    /**
     * The enabled flag is stored only after a successful biometric check. Errors or Cancel are not
     * overridden, so they leave the setting unchanged.
     */
    private fun enableBiometricProtection() {
        if (!canUseStrongBiometric()) {
            Toast.makeText(
                this,
                "Strong biometric authentication is not available on this device.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)
                    biometricPreferences.edit().putBoolean(BIOMETRIC_ENABLED_KEY, true).apply()
                    Toast.makeText(
                        this@MainActivity,
                        "Biometric protection enabled.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(
                        this@MainActivity,
                        "Biometric not recognised.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Enable Biometric Login")
            .setSubtitle("Protect MarketLane on this phone")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .setNegativeButtonText("Cancel")
            .build()

        prompt.authenticate(promptInfo)
    }

    /**
     * When offline, the home URL is recorded as the failed URL, so a reconnect or retry loads it.
     */
    private fun loadInitialPage() {
        if (isCurrentlyOnline()) {
            webView.loadUrl(homeUrl)
        } else {
            lastFailedUrl = homeUrl
            showOfflineState()
        }
    }

    /**
     * Cookies are accepted but third-party cookies are refused, file access is off and mixed
     * content is blocked. The app tag is appended to the default user agent, so the server still
     * sees the standard WebView string.
     */
    private fun configureWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString MarketLaneAndroid/1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            // The progress bar appears on every start. The error overlay is cleared unless a
            // reconnect is awaited, because then handleConnectivityChange removes it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageProgress.visibility = View.VISIBLE
                if (!waitingForNetwork) {
                    offlineOverlay.visibility = View.GONE
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A finished main page clears the failure state, so later retries go to the
                // current URL; a page that finishes behind an error screen keeps it, so reconnect
                // and retry still reload the failed URL.
                if (offlineOverlay.visibility != View.VISIBLE) {
                    lastFailedUrl = null
                    waitingForNetwork = false
                }
                // This also reverses the INVISIBLE set by showBiometricLock.
                webView.visibility = View.VISIBLE
                // Flushes cookies to persistent storage after each page, so the session survives
                // the process being killed.
                CookieManager.getInstance().flush()

                if (splashOverlay.visibility == View.VISIBLE) {
                    splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(450L)
                        .withEndAction { splashOverlay.visibility = View.GONE }
                        .start()
                }

                // Posted after every finished page; the preference flag inside decides whether the
                // dialog appears.
                webView.postDelayed({ maybeOfferBiometricProtection() }, 700L)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning false lets the WebView load trusted URLs; true means handleUri has
                // sent the URL elsewhere or dropped it.
                return handleUri(request.url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored. Only a main-frame failure replaces the page
                // with an overlay, chosen by whether the device is online right now.
                if (!request.isForMainFrame) return

                lastFailedUrl = request.url.toString()
                val online = isCurrentlyOnline()

                if (!online) {
                    showOfflineState()
                } else {
                    showErrorState(
                        title = "We couldn't load this page",
                        message = "MarketLane couldn't complete the request. Please try again.",
                        waitForNetwork = false
                    )
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                // Only 5xx main-frame responses become the error overlay; 4xx pages are left for
                // the site to render.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                    lastFailedUrl = request.url.toString()
                    showErrorState(
                        title = "Temporarily unavailable",
                        message = "MarketLane is having trouble completing this request. Please try again shortly.",
                        waitForNetwork = false
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Cancelling refuses the certificate and aborts the load. view.url may still be
                // the previous page or null, and null falls back to the home URL.
                handler.cancel()
                lastFailedUrl = view.url ?: homeUrl
                showErrorState(
                    title = "Secure connection problem",
                    message = "MarketLane could not establish a secure connection. Please try again later.",
                    waitForNetwork = false
                )
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The progress bar hides once progress reaches 100 and reappears for any lower
                // value, so a new load shows it again.
                pageProgress.progress = newProgress
                if (newProgress >= 100) {
                    pageProgress.visibility = View.GONE
                } else {
                    pageProgress.visibility = View.VISIBLE
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                newFilePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A previous chooser that never got an answer is completed with null before the
                // new callback replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = newFilePathCallback

                // True is returned on both paths because the callback is always handled here; the
                // catch path completes it with null so the page is not left waiting.
                return try {
                    val chooserIntent = fileChooserParams.createIntent()
                    fileChooserLauncher.launch(Intent.createChooser(chooserIntent, "Choose file"))
                    true
                } catch (_: Exception) {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    Toast.makeText(this@MainActivity, "No compatible file picker was found.", Toast.LENGTH_LONG).show()
                    true
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // An unparseable origin, or one failing isTrustedUri, is refused. For example, an
                // http origin on a trusted host fails the https check.
                val originUri = runCatching { Uri.parse(origin) }.getOrNull()
                if (originUri == null || !isTrustedUri(originUri)) {
                    callback.invoke(origin, false, false)
                    return
                }

                val hasFine = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val hasCoarse = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // With either permission already granted, the WebView is answered at once and no
                // system dialog appears.
                if (hasFine || hasCoarse) {
                    callback.invoke(origin, true, false)
                    return
                }

                // Parked for locationPermissionLauncher, which answers this callback and clears
                // both fields. A second prompt before the answer replaces them.
                pendingGeolocationOrigin = origin
                pendingGeolocationCallback = callback
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }

    /**
     * Requires https plus an exact listed host after lowercasing. The port is not part of the
     * host, so a trusted host on any port still passes.
     */
    private fun isTrustedUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        return scheme == "https" && host != null && trustedHosts.contains(host)
    }

    /**
     * Returns false only for trusted URLs, which load in the WebView. Every other URL returns true
     * and is dialled, mailed, resolved as an intent or opened externally. Untrusted http and https
     * links therefore leave the app for a browser.
     */
    private fun handleUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase().orEmpty()

        if (isTrustedUri(uri)) {
            return false
        }

        return when (scheme) {
            "tel" -> {
                openExternalIntent(Intent(Intent.ACTION_DIAL, uri))
                true
            }

            "mailto" -> {
                openExternalIntent(Intent(Intent.ACTION_SENDTO, uri))
                true
            }

            "intent" -> {
                try {
                    val parsedIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    // Web content may only reach browsable activities, never a fixed component.
                    parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    parsedIntent.component = null
                    parsedIntent.selector = null
                    if (parsedIntent.resolveActivity(packageManager) != null) {
                        startActivity(parsedIntent)
                    } else {
                        // When no activity matches, only an https fallback URL is opened; any
                        // other fallback is ignored.
                        val fallback = parsedIntent.getStringExtra("browser_fallback_url")
                        if (!fallback.isNullOrBlank()) {
                            val fallbackUri = Uri.parse(fallback)
                            if (fallbackUri.scheme == "https") {
                                openExternalIntent(Intent(Intent.ACTION_VIEW, fallbackUri))
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Ignore malformed intents.
                }
                true
            }

            "geo", "market" -> {
                openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            "https", "http" -> {
                openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            else -> {
                try {
                    openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                    Toast.makeText(this, "No application is available to open this link.", Toast.LENGTH_SHORT).show()
                }
                true
            }
        }
    }

    /**
     * Any start failure, such as no app handling the intent, becomes a short toast instead of a
     * crash.
     */
    private fun openExternalIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "No compatible application was found.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun configureDownloads() {
        // Downloads from untrusted or unparseable URLs are not queued; a parseable untrusted URL
        // is handed to an external viewer instead.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val parsedUri = runCatching { Uri.parse(url) }.getOrNull()
            if (parsedUri == null || !isTrustedUri(parsedUri)) {
                if (parsedUri != null) {
                    openExternalIntent(Intent(Intent.ACTION_VIEW, parsedUri))
                }
                return@setDownloadListener
            }

            val queuedDownload = PendingDownload(
                url = url,
                userAgent = userAgent.orEmpty(),
                contentDisposition = contentDisposition.orEmpty(),
                mimeType = mimeType ?: "application/octet-stream"
            )

            // On API 28 and below, writing to the public Downloads folder needs the storage
            // permission, so the download is parked until storagePermissionLauncher answers. Newer
            // versions enqueue it directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingDownload = queuedDownload
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                return@setDownloadListener
            }

            startDownload(queuedDownload)
        }
    }

    /**
     * Checks trust again because the call may arrive later through the permission launcher. An
     * untrusted URL returns quietly. Any exception, including a failed enqueue, ends in a toast.
     */
    private fun startDownload(download: PendingDownload) {
        try {
            val uri = Uri.parse(download.url)
            if (!isTrustedUri(uri)) return

            // The file name comes from the URL, Content-Disposition and MIME type, and is used for
            // the destination, the notification title and the toast.
            val fileName = URLUtil.guessFileName(
                download.url,
                download.contentDisposition,
                download.mimeType
            )

            val request = DownloadManager.Request(uri).apply {
                setMimeType(download.mimeType)
                if (download.userAgent.isNotBlank()) {
                    addRequestHeader("User-Agent", download.userAgent)
                }
                // The WebView cookies for this URL are copied into the request, so DownloadManager
                // sends the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(download.url)
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setTitle(fileName)
                setDescription("MarketLane download")
            }

            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "The file could not be downloaded.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Online means an active network exists and has both the internet and validated capabilities;
     * a missing network or missing capabilities counts as offline.
     */
    private fun isCurrentlyOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * When the network returns, the page reloads only if a reconnect is awaited and the overlay is
     * still showing; the reload target follows the same fallback order as retry. Losing the
     * network shows the offline state only before any page has loaded, while the splash is still
     * up, so an open page stays in place.
     */
    private fun handleConnectivityChange(online: Boolean) {
        if (online) {
            if (waitingForNetwork && offlineOverlay.visibility == View.VISIBLE) {
                waitingForNetwork = false
                offlineOverlay.visibility = View.GONE
                val target = lastFailedUrl ?: webView.url ?: homeUrl
                webView.loadUrl(target)
            }
        } else {
            if (webView.url.isNullOrBlank() && splashOverlay.visibility == View.VISIBLE) {
                showOfflineState()
            }
        }
    }

    /**
     * Marks the overlay as waiting for the network, so handleConnectivityChange clears it and
     * reloads on reconnect.
     */
    private fun showOfflineState() {
        waitingForNetwork = true
        splashOverlay.visibility = View.GONE
        pageProgress.visibility = View.GONE
        offlineTitle.text = "You're offline"
        offlineMessage.text = "Check your internet connection and we'll reconnect you to MarketLane."
        retryButton.text = "Try Again"
        offlineOverlay.visibility = View.VISIBLE
    }

    /**
     * Uses the same overlay as the offline state, with caller text. A false waitForNetwork means
     * only the retry button or a new page load will clear it.
     */
    private fun showErrorState(
        title: String,
        message: String,
        waitForNetwork: Boolean
    ) {
        this.waitingForNetwork = waitForNetwork
        splashOverlay.visibility = View.GONE
        pageProgress.visibility = View.GONE
        offlineTitle.text = title
        offlineMessage.text = message
        retryButton.text = "Try Again"
        offlineOverlay.visibility = View.VISIBLE
    }

    /**
     * When still offline, it goes back to the offline state, which waits for the network.
     * Otherwise it reloads the failed URL first, then the current URL, then the home URL.
     */
    private fun retryCurrentPage() {
        if (!isCurrentlyOnline()) {
            showOfflineState()
            return
        }

        waitingForNetwork = false
        offlineOverlay.visibility = View.GONE
        val target = lastFailedUrl ?: webView.url ?: homeUrl
        webView.loadUrl(target)
    }

    /**
     * The first back press closes the error overlay if a page is loaded behind it. Later presses
     * walk WebView history, then finish the activity.
     */
    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        offlineOverlay.visibility == View.VISIBLE && webView.url != null -> {
                            offlineOverlay.visibility = View.GONE
                        }
                        webView.canGoBack() -> webView.goBack()
                        else -> finish()
                    }
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // The flag prevents registering the same callback twice across repeated starts. A failed
        // registration leaves the flag false, so the next onStart tries again.
        if (!networkCallbackRegistered) {
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                networkCallbackRegistered = true
            } catch (_: Exception) {
                networkCallbackRegistered = false
            }
        }
    }

    override fun onStop() {
        if (networkCallbackRegistered) {
            try {
                // The callback is unregistered while stopped, so network changes in the background
                // do not reload the page; a change made then is not replayed on return.
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
                // Ignore unregister failures.
            }
            networkCallbackRegistered = false
        }
        // Flushes cookies before the activity goes to the background.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves back-history so a recreated activity can restore it after unlock instead of
        // reloading home; while still locked, the history held from the last start is saved again.
        val heldState = pendingWebViewState
        if (heldState != null) outState.putAll(heldState) else webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Outstanding page requests are answered with no files and a location denial before
        // teardown, so the page is not left waiting.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null

        pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, false, false)
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null

        // Loading is stopped and the chrome client detached before destroy, so no WebView
        // callbacks reach this activity during teardown.
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Keys in the shared preferences file: whether the lock is on, and whether the one-time
         * offer dialog has been shown.
         */
        private const val BIOMETRIC_ENABLED_KEY = "biometric_enabled"
        private const val BIOMETRIC_OFFER_SHOWN_KEY = "biometric_offer_shown"
    }
}
