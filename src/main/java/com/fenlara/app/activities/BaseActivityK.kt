/*
 * Base activity shared by the app's screens: onCreate initialises Paper storage and builds a
 * loader dialog kept in progressBar, which showProgress and hideProgress reuse and rebuild
 * whenever it is null. It also offers two alert styles, a layout flag helper and a connectivity
 * check.
 */
package com.fenlara.app.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fenlara.app.R
import com.google.android.material.snackbar.Snackbar

import io.paperdb.Paper

abstract class BaseActivityK : AppCompatActivity() {

    var progressBar: Dialog? = null
    private var mSnackBar: Snackbar? = null
    /**
     * Used by showAlert's OK button; it only closes the dialog.
     */
    private val positiveButtonClick = { dialog: DialogInterface, _: Int -> dialog.dismiss() }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Paper.init(applicationContext)
        initProgress()
    }

    fun showProgress() {

        if (progressBar == null) {
            initProgress()
        }

        // A loader already on screen is dismissed first, then shown again.
        if (progressBar!!.isShowing)
            hideProgress()

        try {
            // Showing a dialog for a finishing activity is skipped, and any exception from show is
            // only logged.
            if (!isFinishing)
                progressBar!!.show()
        } catch (e: Exception) {
            Log.e("", "" + e.localizedMessage)
        }

    }

    fun hideProgress() {
        if (progressBar == null) {
            initProgress()
        }
        progressBar!!.dismiss()
    }

    fun hideSystemUI() {
        val decorView = window.decorView
        // Content is laid out behind the status bar while the bars themselves stay visible.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun showAlert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, i -> positiveButtonClick(dialog, i) }
        builder.show()
    }

    /**
     * Builds the dialog on the passed context, not this activity; as it can't be cancelled, only
     * the ios_ok view closes it.
     */
    fun iosAlert(message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.ios_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setTitle("Title...")
        // set cancelable false
        dialog.setCancelable(false)

        val ok_button = dialog.findViewById<TextView>(R.id.ios_ok)
        // set the dialog text
        val text = dialog.findViewById<TextView>(R.id.ios_text)
        text.text = message

        ok_button.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    private fun showMessage(isConnected: Boolean) {
    }

    fun initProgress() {

        progressBar = Dialog(this)
        // Also makes this activity's own window full screen, each time the loader is rebuilt.
        window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN)

        // Window features must be requested before setContentView.
        progressBar!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        progressBar!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        progressBar!!.setContentView(R.layout.loader_layout)
        progressBar!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        progressBar!!.window!!.setGravity(Gravity.CENTER)
        progressBar!!.setCancelable(false)
    }

    fun isNetworkAvailable(): Boolean {
        // A missing or wrongly typed service yields null, so the result is false.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
