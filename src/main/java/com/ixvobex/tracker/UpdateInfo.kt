/*
 * Describes an available app update: version code and name, download link and changelog text.
 */
package com.ixvobex.tracker

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String
)
