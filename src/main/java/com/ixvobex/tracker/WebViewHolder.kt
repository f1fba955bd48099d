/*
 * A mutable box sharing one WebView reference, null until set, between callers.
 */
package com.ixvobex.tracker

import android.webkit.WebView

class WebViewHolder(var value: WebView? = null)
