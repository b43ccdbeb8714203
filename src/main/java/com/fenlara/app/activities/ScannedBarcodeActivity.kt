/*
 * Camera scanner screen that returns the first barcode it reads. On every onResume, a Mobile
 * Vision BarcodeDetector and CameraSource are built and attached to the SurfaceView. The camera
 * starts once the surface exists and the camera permission is held, and onPause releases it. A
 * detection is trimmed, saved in Paper under qr and returned to the caller in the qr extra with
 * result code 666, after which the screen finishes. The close button finishes without a result.
 */
package com.fenlara.app.activities

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenlara.app.R
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import io.paperdb.Paper
import java.io.IOException

@Suppress("DEPRECATION")
class ScannedBarcodeActivity : BaseActivityK() {

    /**
     * Rebuilt together with cameraSource on each onResume; the processor set on it handles the
     * detections.
     */
    private var barcodeDetector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null
    var btnAction: Button? = null

    /**
     * Last processed barcode value, at most 12 characters long.
     */
    var intentData = ""
    var isEmail = false
    var txtBarcodeValue: TextView? = null
    var surfaceView: SurfaceView? = null
    private var surfaceCallback: SurfaceHolder.Callback? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)
        initViews()
    }

    private fun initViews() {
        txtBarcodeValue = findViewById<TextView>(R.id.txtBarcodeValue)
        surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        btnAction = findViewById<Button>(R.id.btnAction)
        // Closing this way sets no result, so the caller receives the default RESULT_CANCELED.
        btnAction!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * Runs on every onResume. Each run builds a new detector and camera source, and its surface
     * callback replaces the previous run's on the same surface holder.
     */
    private fun initialiseDetectorsAndSources() {
        // ALL_FORMATS accepts every symbology the detector supports, not only QR codes.
        barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()
        // 1920x1080 is a requested preview size; the camera source uses the closest size the
        // device supports.
        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setRequestedPreviewSize(1920, 1080)
            .setAutoFocusEnabled(true)
            .build()
        surfaceCallback?.let { surfaceView!!.holder.removeCallback(it) }
        surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // The camera starts only with permission held. Otherwise a request is made,
                    // and onRequestPermissionsResult recreates the screen once it is granted.
                    if (ActivityCompat.checkSelfPermission(
                            this@ScannedBarcodeActivity,
                            Manifest.permission.CAMERA
                        )
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Starting needs a live surface, which is why this runs in surfaceCreated.
                        // An IOException here leaves the preview blank and says so.
                        cameraSource!!.start(surfaceView!!.holder)
                        Toast.makeText(
                            applicationContext,
                            "Barcode scanner started",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        ActivityCompat.requestPermissions(
                            this@ScannedBarcodeActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "Camera could not start", Toast.LENGTH_SHORT).show()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            // Stops the preview when the surface goes away; onPause releases the source as well.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource!!.stop()
            }
        }
        surfaceView!!.holder.addCallback(surfaceCallback)
        barcodeDetector!!.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {

            }

            // Detections arrive off the UI thread, so the text update and the result are posted
            // through txtBarcodeValue. Only the first item of a non-empty frame is used.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                if (barcodes.size() != 0) {
                    txtBarcodeValue!!.post(object : Runnable {
                        override fun run() {
                            // Example: "MAC:AABBCCDDEEFF" loses its prefix and becomes
                            // "AABBCCDDEEFF". A value without the prefix is cut to its first 12
                            // characters, and shorter values are kept whole.
                            intentData = barcodes.valueAt(0).displayValue
                            intentData=intentData.removePrefix("MAC:")
                            intentData = intentData.take(12);
                            // Also persisted under the Paper key qr, alongside the intent extra.
                            Paper.book().write("qr", intentData);
                            Toast.makeText(applicationContext,barcodes.valueAt(0).displayValue,Toast.LENGTH_SHORT).show();
                            // The value is already stripped and trimmed, so repeating removePrefix
                            // and take leaves it unchanged.
                            txtBarcodeValue!!.setText(intentData.removePrefix("MAC:").take(12))
                            Log.i("SCANNING", "QR CODE = " + txtBarcodeValue!!.text)
                            val intent = Intent()
                            intent.putExtra("qr", intentData)
                            // The caller has to check for 666 and read the qr extra.
                            setResult(666, intent)
                            finish()
                        }
                    })
                }
            }
        })
    }

    /**
     * This ignores requestCode and grantResults and checks the current camera permission directly.
     * Once the camera is granted the screen is recreated, so a new surface starts the camera.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            recreate()
        } else {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("Camera Permission")
            alertDialogBuilder.setMessage("Camera permission is necessary to scan device QR code.\nPlease go to App Settings -> Permissions and allow for Camera permission.")
            alertDialogBuilder.setPositiveButton("Go to App Settings", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)
                            )
                        )
                    }
                }
            })
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Released on every pause; onResume builds a fresh detector and camera source, so scanning
        // works again after the user returns.
        cameraSource!!.release()
    }

    override fun onResume() {
        super.onResume()
        initialiseDetectorsAndSources()
    }

    companion object {
        /**
         * Request code sent with the camera permission prompt.
         */
        private const val REQUEST_CAMERA_PERMISSION = 201
    }
}
