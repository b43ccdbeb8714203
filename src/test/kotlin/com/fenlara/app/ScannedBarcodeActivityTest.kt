/*
 * Checks ScannedBarcodeActivity without a camera: creating the preview surface must request the
 * camera permission. A barcode handed straight to the detector's processor must then end the
 * activity with the extracted MAC, both as its result and in Paper.
 */
package com.fenlara.app

import android.Manifest
import android.util.SparseArray
import android.view.SurfaceView
import com.fenlara.app.activities.ScannedBarcodeActivity
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannedBarcodeActivityTest {

    @Test
    fun asksForTheCameraAndReturnsTheScannedMac() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(ScannedBarcodeActivity::class.java).setup().get()
        val holder = shadowOf(scanner.findViewById<SurfaceView>(R.id.surfaceView)!!).fakeSurfaceHolder
        // Robolectric's holder only records callbacks, so the test fires surfaceCreated itself, on
        // the callback the activity registered last.
        holder.callbacks.last().surfaceCreated(holder)
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions.single())

        // the camera feeds frames to the detector, which hands what it finds to the app's processor
        val detector = ScannedBarcodeActivity::class.java.getDeclaredField("barcodeDetector")
            .apply { isAccessible = true }.get(scanner) as Detector<*>
        // The processor sits in a field of Detector that the app exposes no way to reach, so it is
        // taken by its type rather than by name.
        @Suppress("UNCHECKED_CAST")
        val processor = Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }
            .apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>
        // From "MAC:0123456789ABXYZ" the app keeps the 12 characters after "MAC:" and drops the
        // trailing XYZ, giving 0123456789AB.
        val found = SparseArray<Barcode>().apply { put(0, Barcode().apply { displayValue = "MAC:0123456789ABXYZ" }) }
        processor.receiveDetections(Detector.Detections(found, Frame.Metadata(), true))
        runFor(10)

        assertEquals(666, shadowOf(scanner).resultCode)
        assertEquals("0123456789AB", shadowOf(scanner).resultIntent.getStringExtra("qr"))
        assertEquals("0123456789AB", Paper.book().read<String>("qr"))
    }
}
