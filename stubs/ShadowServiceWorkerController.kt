// Stand-in: Robolectric has no shadow for ServiceWorkerController, whose getInstance() throws
// there. robolectric.properties installs this one for every run; it keeps the client it is given.
package com.ixvobex.tracker.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        var client: ServiceWorkerClient? = null

        private val controller = object : ServiceWorkerController() {
            override fun setServiceWorkerClient(serviceWorkerClient: ServiceWorkerClient?) {
                client = serviceWorkerClient
            }

            // Throws, unlike Android's ServiceWorkerController, which returns the service workers'
            // settings.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("the app never asks for service worker settings")
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
