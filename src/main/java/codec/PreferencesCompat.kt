/*
 * SharedPreferences.Editor.apply looked up once by reflection, for callers that fall back to
 * commit when it is missing (it is null then).
 */
package codec

import android.content.SharedPreferences
import java.lang.reflect.Method

object PreferencesCompat {
    @JvmField
    val APPLY_METHOD: Method? = try {
        SharedPreferences.Editor::class.java.getMethod("apply")
    } catch (e: NoSuchMethodException) {
        null
    }
}
