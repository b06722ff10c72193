/*
 * Groups a named region and its country code with that region's time zones; data class equality
 * compares all three.
 */
package com.mirerio.touchoneframework.datetime

import java.util.TimeZone

data class TimeZoneRegion(
    val name: String,
    val countryCode: String,
    val timeZones: List<TimeZone>
)
