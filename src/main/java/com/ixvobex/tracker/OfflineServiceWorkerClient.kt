/*
 * A service worker client whose request hook returns null, so no worker request is replaced and
 * each one proceeds as normal.
 */
package com.ixvobex.tracker

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

class OfflineServiceWorkerClient : ServiceWorkerClient() {
    override fun shouldInterceptRequest(
        request: WebResourceRequest
    ): WebResourceResponse? {
        return null
    }
}
