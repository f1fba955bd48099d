/*
 * Hosts a full-screen WebView dashboard inside Compose and adds connectivity handling, an update
 * prompt and location permission handling around it. MainActivity sets up an immersive, always-on
 * window and composes SkyTrackerWebView. SkyTrackerWebView creates remembered state holders for
 * the offline, loading, progress, retry, permission and pending geolocation state, and hands them
 * to the WebView's clients, the JavaScript bridge and the helpers here, so all of them share the
 * same values. When there is no network, showOfflinePage raises the offline flag, which starts a
 * polling effect and shows OfflineScreen. retryConnection lowers the flag and reloads the page
 * once a network is present. Separately, an update check fetches JSON and opens a dialog when the
 * server's version code is higher than the installed one.
 */
package com.ixvobex.tracker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ServiceWorkerController
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ixvobex.tracker.ui.theme.SkyTrackerTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "SkyTrackerWebView"
internal const val BLANK_PAGE = "about:blank"
const val SKY_ELECTRIC_URL = "https://tracker.example/gt/"
// Where set, this system property points the update check at another server, such as a stand-in on
// the machine of a run; the URL below is the default.
internal const val UPDATE_CHECK_URL_PROPERTY = "com.ixvobex.tracker.update_check_url"
/**
 * This is a getter, not a stored value, so the system property is read on every access, and a
 * value set at runtime applies to the next check.
 */
private val UPDATE_CHECK_URL: String
    get() = System.getProperty(UPDATE_CHECK_URL_PROPERTY) ?: "https://tracker.example/gt/download/check_update.php"

/**
 * Reports whether the active network declares the internet capability. A null active network or
 * null capabilities yield false.
 */
@RequiresApi(Build.VERSION_CODES.N)
fun hasInternetConnection(context: Context): Boolean {
    return try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: SecurityException) {
        // When the process may not read network state, the function answers true. Loading and
        // retry then still proceed instead of the app staying on the offline screen.
        Log.w(TAG, "Cannot read network state: ${e.message}")
        true
    }
}

/**
 * Returns the installed version code, or 1 if the package lookup throws. From API 28 the long code
 * is cut down with toInt, which keeps its low 32 bits, the same value as the older versionCode
 * field. For example, 0x0000000200000017 becomes 23.
 */
fun getCurrentVersionCode(context: Context): Int {
    return try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt()
        else @Suppress("DEPRECATION") packageInfo.versionCode
    } catch (e: Exception) { 1 }
}

/**
 * Runs the blocking request on the IO dispatcher. It returns null for any non-200 status, network
 * error, timeout or malformed JSON, so callers act only on a non-null result. All four keys are
 * required: a missing one throws JSONException, which the catch turns into null.
 */
suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
    try {
        val url = URL(UPDATE_CHECK_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Connect and read may each wait up to 5 seconds, so a stalled server costs about 10
        // seconds at most before null comes back.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonObj = JSONObject(json)
            return@withContext UpdateInfo(
                versionCode = jsonObj.getInt("version_code"),
                versionName = jsonObj.getString("version_name"),
                downloadUrl = jsonObj.getString("download_url"),
                changelog = jsonObj.getString("changelog")
            )
        }
        null
    } catch (e: Exception) {
        Log.e(TAG, "Error checking update: ${e.message}")
        null
    }
}

@Suppress("DEPRECATION")
@SuppressLint("SetJavaScriptEnabled")
@RequiresApi(Build.VERSION_CODES.N)
@Composable
fun SkyTrackerWebView(
    url: String,
    onBackPressed: () -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // All holders are remembered so they survive recomposition. They are shared by reference with
    // the WebView clients and the bridge, and any write to them recomposes this function.
    val webProgress = remember { mutableFloatStateOf(0f) }
    val isLoading = remember { mutableStateOf(true) }
    val webViewHolder = remember { WebViewHolder() }
    val isOffline = remember { mutableStateOf(false) }
    val offlineStatus = remember { mutableStateOf("در حال بررسی اتصال…") }
    val retryEnabled = remember { mutableStateOf(false) }
    // Read once when the composable enters composition. The update check compares against this
    // value.
    val currentVersion = remember { getCurrentVersionCode(context) }
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val hasLocationPermission = remember { mutableStateOf(false) }
    // Holds a geolocation callback and its origin while the permission result is awaited. The
    // launcher callback below answers them and clears both.
    val pendingGeolocationCallback = remember { mutableStateOf<GeolocationPermissions.Callback?>(null) }
    val pendingGeolocationOrigin = remember { mutableStateOf<String?>(null) }

    // Polls connectivity while offline; the effect restarts whenever the offline flag changes.
    LaunchedEffect(isOffline.value) {
        // With the flag false, the new run exits at once. The previous loop was cancelled at its
        // delay when the key changed, so polling stops once the app is online.
        if (!isOffline.value) return@LaunchedEffect
        while (true) {
            val connected = hasInternetConnection(context)
            // Every 1.5 seconds, the retry button is enabled only when a network is present, and
            // the status line is rewritten to match.
            retryEnabled.value = connected
            offlineStatus.value = if (connected) "اتصال برقرار است؛ می\u200cتوانید دوباره بارگذاری کنید." else "در حال انتظار برای اتصال اینترنت…"
            delay(1500L)
        }
    }

    LaunchedEffect(Unit) {
        // Runs once on entering composition and is skipped when there is no network at that
        // moment. It is not repeated after reconnecting.
        if (!hasInternetConnection(context)) return@LaunchedEffect
        val latest = checkForUpdate()
        // The dialog opens only for a strictly higher server code. With 12 installed, a response
        // of 13 shows it, while 12 or 11 does not. A null result from any failure never shows it.
        if (latest != null && latest.versionCode > currentVersion) {
            updateInfo.value = latest
            showUpdateDialog.value = true
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        hasLocationPermission.value = permissions.values.all { it }
        // Answers a parked geolocation request once, with retain set to false so the WebView does
        // not keep the decision. It then clears both fields so a later result cannot call the same
        // callback again. Nothing happens if either field is empty.
        pendingGeolocationCallback.value?.let { callback ->
            pendingGeolocationOrigin.value?.let { origin ->
                callback.invoke(origin, hasLocationPermission.value, false)
                pendingGeolocationCallback.value = null
                pendingGeolocationOrigin.value = null
            }
        }
    }

    LaunchedEffect(Unit) {
        // Only fine location is checked at start. If it is missing, both fine and coarse are
        // requested, and the outcome arrives in the launcher callback above.
        val fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else {
            hasLocationPermission.value = true
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply view@{
                    // Stored first, because the bridge, retryConnection, BackHandler and the
                    // lifecycle effect all reach the WebView through the holder.
                    webViewHolder.value = this
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        setGeolocationEnabled(true)
                        databaseEnabled = true
                        // Together with clearCache and the cookie removal below, this makes every
                        // load fetch from the network rather than a cached copy.
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        javaScriptCanOpenWindowsAutomatically = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        setSupportMultipleWindows(false)
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        blockNetworkLoads = false
                        loadsImagesAutomatically = true
                        allowContentAccess = true
                    }
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        // Third-party cookie acceptance is set per WebView, so this call needs the
                        // view itself. The view label is used because inside this apply block,
                        // this refers to the CookieManager.
                        setAcceptThirdPartyCookies(this@view, true)
                        flush()
                    }
                    ServiceWorkerController.getInstance().setServiceWorkerClient(OfflineServiceWorkerClient())
                    settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                    // Exposes the bridge to page JavaScript as a global object named SkyTracker.
                    // The bridge is given the same state holders and URL that retryConnection
                    // takes.
                    addJavascriptInterface(
                        DashboardRetryBridge(
                            this, context, retryEnabled, offlineStatus, isOffline,
                            isLoading, webProgress, webViewHolder, url
                        ),
                        "SkyTracker"
                    )
                    webViewClient = OfflineWebViewClient(
                        offline = isOffline,
                        loading = isLoading,
                        progress = webProgress,
                        context = context,
                        retryEnabled = retryEnabled
                    )
                    // The chrome client receives the permission launcher and the parked
                    // geolocation fields, in addition to the shared progress and loading holders.
                    webChromeClient = GeolocationChromeClient(
                        progress = webProgress,
                        loading = isLoading,
                        locationGranted = hasLocationPermission,
                        pendingGeolocationCallback = pendingGeolocationCallback,
                        pendingGeolocationOrigin = pendingGeolocationOrigin,
                        context = context,
                        locationLauncher = permissionLauncher
                    )
                    // Runs before the first load, so each newly created WebView starts without
                    // cached files or cookies. removeAllCookies empties the app-wide cookie store,
                    // not just this view's, and flush persists the emptied store.
                    clearCache(true)
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    // With no network at creation, nothing is loaded here. The offline screen is
                    // shown instead, and the page is first loaded by retryConnection.
                    if (hasInternetConnection(viewContext)) {
                        loadUrl(url)
                    } else {
                        showOfflinePage(
                            isOffline = isOffline, isLoading = isLoading, webProgress = webProgress,
                            retryEnabled = retryEnabled, context = context
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                if (webViewHolder.value !== webView) webViewHolder.value = webView
            }
        )

        // Keyed on the remembered holder and the owner, so this effect does not rerun when the
        // holder's contents change. If the holder is empty when the effect runs, a no-op
        // disposable is returned and no observer is registered.
        DisposableEffect(webViewHolder, owner) {
            val webView = webViewHolder.value ?: return@DisposableEffect NoOpDisposable()
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    // Forwarded so that the WebView's own pause and resume follow the activity's
                    // lifecycle.
                    Lifecycle.Event.ON_RESUME -> webView.onResume()
                    Lifecycle.Event.ON_PAUSE -> webView.onPause()
                    // The WebView is destroyed when the lifecycle owner is destroyed, and by
                    // WebViewDisposable when this composable leaves composition while attached.
                    Lifecycle.Event.ON_DESTROY -> webView.destroy()
                    else -> Unit
                }
            }
            owner.lifecycle.addObserver(observer)
            WebViewDisposable(owner, observer, webView)
        }

        // Shown only while loading. zIndex 1 keeps it above the web content, and the offline
        // screen at zIndex 2 covers it.
        if (isLoading.value) {
            LinearProgressIndicator(
                progress = webProgress.floatValue,
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).zIndex(1f)
            )
        }

        if (isOffline.value) {
            // The retry button calls retryConnection with the same holders and URL that were given
            // to the bridge.
            OfflineScreen(
                status = offlineStatus.value,
                retryEnabled = retryEnabled.value,
                onRetry = { retryConnection(context, retryEnabled, offlineStatus, isOffline, isLoading, webProgress, webViewHolder, url) }
            )
        }

        // Back first walks the WebView's history. With no history, or before any WebView exists,
        // it falls through to onBackPressed, which MainActivity wires to finish.
        BackHandler {
            webViewHolder.value?.let { webView ->
                if (webView.canGoBack()) webView.goBack() else onBackPressed()
            } ?: onBackPressed()
        }

        // Both conditions are checked so that the non-null assertion below holds during this
        // composition pass.
        if (showUpdateDialog.value && updateInfo.value != null) {
            val info = updateInfo.value!!
            // onDismissRequest is empty, so tapping outside the dialog or pressing back does not
            // close it. Only its buttons can, and the Later button does so by clearing
            // showUpdateDialog.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { UpdateDialogButton(info, context, showUpdateDialog) },
                dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }, content = ComposableSingletons.laterButtonLabel) },
                icon = ComposableSingletons.updateIcon,
                title = ComposableSingletons.updateTitle,
                text = {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text("نسخه جدید (${info.versionName}) اپلیکیشن آماده دانلود است.")
                        Spacer(Modifier.height(8.dp))
                        Text("تغییرات این نسخه:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(info.changelog, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            )
        }
    }
}

/**
 * Switches the shared state to the offline view without touching the WebView. Raising the offline
 * flag restarts the polling effect and shows OfflineScreen, and resetting progress hides the bar
 * and starts it from zero next time.
 */
@RequiresApi(Build.VERSION_CODES.N)
fun showOfflinePage(
    isOffline: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    webProgress: MutableFloatState,
    retryEnabled: MutableState<Boolean>,
    context: Context
) {
    isOffline.value = true
    isLoading.value = false
    webProgress.floatValue = 0f
    // Retry is enabled at once if a network has already returned, without waiting for the first
    // poll.
    retryEnabled.value = hasInternetConnection(context)
}

@RequiresApi(Build.VERSION_CODES.N)
fun retryConnection(
    context: Context,
    retryEnabled: MutableState<Boolean>,
    offlineStatus: MutableState<String>,
    isOffline: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    webProgress: MutableFloatState,
    webViewHolder: WebViewHolder,
    url: String
) {
    // A retry while still disconnected only disables the button and updates the status. The
    // offline screen stays, and the next poll can enable the button again.
    if (!hasInternetConnection(context)) {
        retryEnabled.value = false
        offlineStatus.value = "هنوز اتصال اینترنت برقرار نیست."
        return
    }
    // Lowering the offline flag removes OfflineScreen and cancels the polling loop. Loading is
    // raised with progress at zero before loadUrl, so the bar shows from the start of the new
    // load.
    isOffline.value = false
    isLoading.value = true
    webProgress.floatValue = 0f
    webViewHolder.value?.loadUrl(url)
}

/**
 * Stateless: it renders only the status text and the retry button from its arguments. zIndex 2
 * places it over both the WebView and the progress bar.
 */
@Composable
private fun OfflineScreen(
    status: String,
    retryEnabled: Boolean,
    onRetry: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(2f)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF101B2D), Color(0xFF172A43))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .border(1.dp, Color(0x20FFFFFF), RoundedCornerShape(22.dp))
                .background(Color(0x10FFFFFF), RoundedCornerShape(22.dp))
                .padding(horizontal = 26.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(Color(0x22F3A641), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "⌁", color = Color(0xFFFFC66E), fontSize = 38.sp)
            }
            Spacer(Modifier.height(20.dp))
            Text("اتصال اینترنت برقرار نیست", color = Color(0xFFF5F8FF), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text("برای مشاهده داشبورد، اتصال اینترنت خود را بررسی کنید و دوباره تلاش کنید.", color = Color(0xFFC5D0DF), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 26.sp)
            Spacer(Modifier.height(24.dp))
            // Disabled until the polling effect or showOfflinePage sees a network, so taps during
            // an outage do nothing.
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                enabled = retryEnabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8BC9FF), contentColor = Color(0xFF102039), disabledContainerColor = Color(0x598BC9FF), disabledContentColor = Color(0xFF102039)),
                content = ComposableSingletons.retryButtonLabel
            )
            Spacer(Modifier.height(12.dp))
            Text(status, modifier = Modifier.fillMaxWidth(), color = Color(0xFFC5D0DF), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 2. Draw across the whole screen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        enableEdgeToEdge()

        // 3. Fully hide the system bars
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Hides the status and navigation bars through the compat controller, which applies the
        // platform API suited to the running version.
        windowInsetsController.apply {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // The legacy visibility flags request the same fullscreen state, with hidden navigation
        // and sticky immersion, through the older view API.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setContent {
            SkyTrackerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    // Remembered against the activity, so SkyTrackerWebView receives the same
                    // lambda across recompositions. Pressing back with no web history ends the
                    // activity.
                    val onFinish = remember(this@MainActivity) { { finish() } }
                    SkyTrackerWebView("https://app.example/gt/", onFinish)
                }
            }
        }
    }
}
