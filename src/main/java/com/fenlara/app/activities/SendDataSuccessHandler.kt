package com.fenlara.app.activities

import android.os.Build
import android.util.Log
import com.fenlara.app.app.getPref
import com.fenlara.app.utils.SuccessMessage
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Success callback of the upload issued by [SendDataToServerTask.run]:
 *
 * 1. toast + log confirmation.
 * 2. Persist the current date/time, formatted as "dd-MM-yyyy h:mm a"
 *    (`LocalDateTime` on API 26+, `SimpleDateFormat` below), encoded under
 *    `lastDataUploadedDateTimeString` in the app preferences.
 * 3. Refresh the "last uploaded" label via [Main2Activity.checkLastUploadedDateAndTime].
 * 4. Delete the data stored on the beacon via
 *    [Main2Activity.clearBeaconDataFunctionality_aks].
 */
internal class SendDataSuccessHandler(
    private val task: SendDataToServerTask
) : (SuccessMessage) -> Unit {

    override fun invoke(response: SuccessMessage) {
        Log.d("taggg", "Data sent to server")
        Log.i("DATA SEND API success", "Data sent to server success")

        task.activity.toastShow("Data sent to server")

        // Both branches store the pattern day-month-year, then the 12-hour time with an AM/PM
        // marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formattedDate = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy h:mm a"))

            val pref = getPref(task.activity)
            // Both the key and the value are encoded, so a reader must encode the key the same way
            // to find the entry.
            val key = pref.encode("lastDataUploadedDateTimeString")
            val value = pref.encode(formattedDate.toString())
            pref.mEditor.putString(key, value)
            // commit() writes synchronously before the label is refreshed.
            pref.mEditor.commit()

            task.activity.checkLastUploadedDateAndTime()
        } else {
            // Without an explicit locale, the device default locale supplies the AM/PM marker.
            val dateStr = SimpleDateFormat("dd-MM-yyyy h:mm a").format(Date())

            val pref = getPref(task.activity)
            val key = pref.encode("lastDataUploadedDateTimeString")
            val value = pref.encode(dateStr.toString())
            pref.mEditor.putString(key, value)
            pref.mEditor.commit()

            task.activity.checkLastUploadedDateAndTime()
        }

        // Beacon data is deleted only after a successful upload and after the timestamp is stored.
        task.activity.clearBeaconDataFunctionality_aks()
    }
}
