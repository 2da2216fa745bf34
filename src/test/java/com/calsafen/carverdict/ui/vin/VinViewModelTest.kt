/*
 * Checks that a VIN edit made while a decode is in flight wins: the late decode result must not
 * bring back the old car or leave decoding on.
 */
package com.calsafen.carverdict.ui.vin

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calsafen.carverdict.CarVerdictApp
import nhtsa.NhtsaStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VinViewModelTest {
    @Test
    fun editWhileDecodingDropsTheOldResult() {
        NhtsaStubServer.start()
        val vm = VinViewModel(ApplicationProvider.getApplicationContext<CarVerdictApp>().inspections)
        vm.onVinChange("1HGCM82633A004352")
        // Runs on the main thread up to the request, whose result is then posted to the main looper.
        vm.decode()
        vm.onVinChange("1HGCM82633A00435")
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        // Spins for up to 10 seconds until the decode result has been posted, leaving work on the
        // main looper. The assert then shows the result really arrived before the looper ran.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertFalse(looper.isIdle)
        // Running the queued task delivers the stale result, which the view model must discard
        // because the VIN has changed.
        looper.idle()
        assertEquals("1HGCM82633A00435", vm.state.value.vin)
        assertNull(vm.state.value.decoded)
        assertFalse(vm.state.value.decoding)
    }
}
