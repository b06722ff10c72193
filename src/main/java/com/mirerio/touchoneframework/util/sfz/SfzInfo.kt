/*
 * Holds the package metadata that SfzReader.getInfoFrom returns, with JSON fields mapped from
 * capitalised keys through SerializedName. The transient sfwOffset and isValid fields are never
 * read from JSON, and extractSfw relies on that offset to find the payload.
 */
package com.mirerio.touchoneframework.util.sfz

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.annotations.SerializedName

data class SfzInfo(
    @SerializedName("Name")
    val name: String = "",
    @SerializedName("ShortName")
    val shortName: String = name,
    @SerializedName("Description")
    val description: String = "",
    @SerializedName("PackageName")
    val packageName: String = "",
    @SerializedName("Category")
    val category: List<String>? = null,
    @SerializedName("Icon")
    val iconSrc: String? = null,
    @SerializedName("ApkCount")
    val apkCount: Int = 0,
    @SerializedName("VersionCode")
    val versionCode: Int = 0,
    @SerializedName("VersionName")
    val versionName: String = "",
    @SerializedName("Md5")
    val md5: String = "",

    @Transient
    val sfwOffset: Int = 0,

    @Transient
    val isValid: Boolean = false
) {
    private fun decodeIconData(): Bitmap? {
        // A null or blank iconSrc yields null. Otherwise the Base64 text is decoded, and
        // BitmapFactory can still return null if the bytes are not an image.
        if (iconSrc?.isBlank() == false) {
            val bytes = Base64.decode(this.iconSrc, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            return null
        }
    }

    val isNotValid get() = !isValid
    /**
     * Decodes again on every read, so callers that show the icon repeatedly should keep the
     * returned Bitmap.
     */
    val icon get() = decodeIconData()
}
