/*
 * Lists the time-zone regions a user can pick from: one TimeZoneRegion per country that has time
 * zones, named in the language of the context's configuration, sorted by that name, each with the
 * country's canonical zones from the platform's ICU data.
 */
package datetime

import android.content.Context
import android.icu.util.TimeZone as IcuTimeZone
import com.mirerio.touchoneframework.datetime.TimeZoneRegion
import java.text.Collator
import java.util.Locale
import java.util.TimeZone

class TimeZoneRegionProvider(context: Context) {

    @JvmField
    val regions: List<TimeZoneRegion>

    init {
        val locale: Locale = context.resources.configuration.locales[0]
        val collator = Collator.getInstance(locale)
        regions = Locale.getISOCountries().mapNotNull { code ->
            val ids = IcuTimeZone.getAvailableIDs(IcuTimeZone.SystemTimeZoneType.CANONICAL_LOCATION, code, null)
            if (ids.isEmpty()) null
            else TimeZoneRegion(Locale("", code).getDisplayCountry(locale), code, ids.sorted().map { TimeZone.getTimeZone(it) })
        }.sortedWith { a, b -> collator.compare(a.name, b.name) }
    }
}
