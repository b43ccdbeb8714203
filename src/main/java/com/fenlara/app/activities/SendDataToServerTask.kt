package com.fenlara.app.activities

import android.util.Log
import com.fenlara.app.apiServices.RetroUtils
import com.fenlara.app.app.App
import com.fenlara.app.model.request.ContactRequest
import java.io.BufferedReader
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * Upload routine of [Main2Activity].
 *
 * `run()`:
 *   1. Read `dataFile.csv` back and parse it into [ContactRequest.Contact]
 *      rows, printing each row.
 *   2. Always flush [fileWriter] and close the reader in `finally`.
 *   3. Attach [contacts] to [dataToSendArray]'s `contact` field, then — only
 *      if [Main2Activity.isNetworkAvailable] reports connectivity — upload via
 *      `RetroUtils.beaconUserApi_multiPartRequest` (using
 *      [SendDataSuccessHandler]/[SendDataErrorHandler]).
 */
internal class SendDataToServerTask(
    internal val activity: Main2Activity,
    private val fileWriter: FileWriter?,
    private val dataToSendArray: ContactRequest,
    private val contacts: ArrayList<ContactRequest.Contact>
) : Runnable {

    override fun run() {
        var fileReader: BufferedReader? = null

        try {
            val parsedContacts = ArrayList<ContactRequest.Contact>()
            val filePath = App.context!!.filesDir.path + "/dataFile.csv"

            fileReader = BufferedReader(FileReader(filePath))

            var line: String? = fileReader.readLine()
            while (line != null) {
                val tokens = line.split(",")
                if (tokens.isNotEmpty()) {
                    // A row needs at least seven comma-separated fields; a shorter row throws and
                    // ends parsing in the catch below. Any extra fields are ignored.
                    parsedContacts.add(
                        ContactRequest.Contact(
                            tokens[0], tokens[1], tokens[2], tokens[3],
                            tokens[4], tokens[5], tokens[6]
                        )
                    )
                }
                line = fileReader.readLine()
            }

            for (contact in parsedContacts) {
                println("CSV Row:")
                println(contact)
            }
        } catch (e: Exception) {
            // Read and parse errors are only printed, and the upload step below still runs.
            println("Reading CSV Error!")
            e.printStackTrace()
        } finally {
            try {
                // The writer, when the CSV could be opened, is flushed whether or not reading
                // succeeded.
                fileWriter?.flush()
                fileReader?.close()
            } catch (ioe: IOException) {
                println("Closing fileReader Error!")
                ioe.printStackTrace()
            }
        }

        // This runs after the finally block, whatever happened while reading.
        dataToSendArray.contact = contacts

        // Without connectivity, nothing is uploaded and neither handler runs.
        if (activity.isNetworkAvailable()) {
            Log.i(
                "Ready to hit API",
                "Getting ready to hit data send API with following data count : "
                    + contacts.size
            )
            RetroUtils.beaconUserApi_multiPartRequest(
                dataToSendArray,
                SendDataSuccessHandler(this),
                SendDataErrorHandler(this)
            )
        }
    }
}
