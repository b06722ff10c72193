/*
 * Places SFW files under an "sfw" folder in the app's external files directory. Each requested
 * file is checked to stay inside that folder, replaced by a new empty file, and returned.
 */
package sfw

import android.content.Context
import com.mirerio.touchoneframework.util.sfz.SfzInfo
import java.io.File
import java.io.IOException
import logging.LogFacade

class SfwFileProviderImpl(appContext: Context) : SfwFileProvider {

    /**
     * The folder is resolved and created on first use only.
     */
    private val sfwDirectory = lazy { File(appContext.getExternalFilesDir(null), "sfw").apply { mkdirs() } }

    override fun getIconFile(): File = File(sfwDirectory.value, "icon.png")

    override fun getSfwFile(sfzInfo: SfzInfo): File {
        // For packageName "a.b" and name "x" this gives "a.b/x.sfw" under the sfw folder.
        val fileName = "${sfzInfo.packageName}${File.separator}${sfzInfo.name}.sfw"
        val file = File(sfwDirectory.value, fileName)
        val baseCanonical = sfwDirectory.value.canonicalPath
        // Adding the separator stops a sibling such as "sfw2" from passing the prefix test.
        if (!file.canonicalPath.startsWith(baseCanonical + File.separator)) {
            throw IOException("SFW file is outside of the sfw directory: $fileName")
        }
        // Removing any earlier file means the caller always gets a new, empty file.
        file.takeIf { it.exists() }?.delete()
        file.parentFile?.mkdirs()
        LogFacade.info("SfwFileManager") { "${sfzInfo.packageName} $fileName" }
        file.createNewFile()

        return file
    }

}
