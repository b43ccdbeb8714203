/*
 * Stand-in for the mrgurtekbase library's base activity (not served by any registry): toasts, a
 * progress dialog and opening another activity.
 */
package gurtek.mrgurtekbase

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.reflect.KClass

abstract class KotlinBaseActivity : AppCompatActivity() {

    private var progress: Dialog? = null

    fun toastShow(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showProgress() {
        if (isFinishing) return
        val dialog = progress ?: Dialog(this).apply {
            setContentView(ProgressBar(this@KotlinBaseActivity))
            setCancelable(false)
        }
        progress = dialog
        dialog.show()
    }

    fun hideProgress() {
        progress?.dismiss()
    }

    fun openA(activity: KClass<out Activity>) {
        startActivity(Intent(this, activity.java))
    }
}
