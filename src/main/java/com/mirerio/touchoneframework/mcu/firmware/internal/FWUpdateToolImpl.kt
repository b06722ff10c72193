/*
 * Turns the service's usbConnected LiveData into a cold Flow of Booleans. It registers an observer
 * when collection starts and removes it once collection ends.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal

import androidx.lifecycle.Observer
import com.mirerio.touchoneframework.mcu.BaseMcuService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Emits the USB connection state of the given service while the flow is collected.
 */
internal fun getConnectionStatusFlow(mcuService: BaseMcuService): Flow<Boolean> = callbackFlow {
    val observer = Observer<Boolean> { isNotNull -> trySend(isNotNull!!) }
    // flowOn(Dispatchers.Main) runs this registration on the main thread, which LiveData requires
    // for observeForever.
    mcuService.usbConnected.observeForever(observer)
    awaitClose {
        mcuService.usbConnected.removeObserver(observer)
    }
}.flowOn(Dispatchers.Main)
