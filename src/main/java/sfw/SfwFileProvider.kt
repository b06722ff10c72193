/*
 * Supplies the icon file and the target file for an SFW payload described by an SfzInfo.
 */
package sfw

import com.mirerio.touchoneframework.util.sfz.SfzInfo
import java.io.File

interface SfwFileProvider {

    fun getIconFile(): File

    fun getSfwFile(sfzInfo: SfzInfo): File
}
