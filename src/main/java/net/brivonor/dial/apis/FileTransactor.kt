/*
 * Uploads a file in two server calls and queues downloads through the system DownloadManager. The
 * public upload first asks the server for a signed URL for the file's MIME type. The private
 * overload then PUTs the file body to that URL and hands the storage key to the callback, or null
 * on any non-200 answer. The optional progress dialog is shown once the connection callback
 * reports true, relabelled between the two steps, and cancelled if the signed-URL request fails.
 */
package net.brivonor.dial.apis

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import java.io.File

import kotlin.jvm.JvmStatic

import net.brivonor.dial.views.MaterialProgressDialog

import okhttp3.MediaType
import okhttp3.RequestBody

object FileTransactor
{
    private const val TAG = "FileTransactor"

    @JvmStatic
    fun upload(context: Context, file: File, mimeType: String? = null, progressDialog: MaterialProgressDialog? = null,
               simpleCallback: SimpleCallback<String?>)
    {
        // An explicit MIME type wins; otherwise it is derived from the file, and the same value is
        // used for both the signed-URL request and the PUT body's content type.
        val mType = mimeType ?: U.getMimeType(context, file)
        progressDialog?.setMessage("Communicating with the server ...")
        Rester.execute(context, Rester.API.GET_SIGNED_URL, arrayOf(mType as Any), Rester.ResterPack(context, { resp, j, _ ->
            if(resp == 200)
            {
                val jData = U.getJSONObjectJ(j, "data")
                progressDialog?.setMessage("Uploading: ${file.name}")
                // Chains into the private overload with the signed URL and key from the response's
                // data object; the same callback receives the final result.
                upload(context, file, mType, progressDialog, U.getStringJ(jData, "signedUrl"),
                    U.getStringJ(jData, "key"), simpleCallback)
            }
            else
            {
                progressDialog?.cancel()
                D.showToastShort(context, "Couldn't communicate with the server.\nPlease check your internet" +
                    " connection & try again.")
                simpleCallback.callback(null)
            }
        }, {
            // The dialog is shown only when the connection callback receives true.
            if(it)
            {
                progressDialog?.show()
            }
        }))
    }

    private fun upload(context: Context, file: File, mimeType: String, pd: MaterialProgressDialog? = null,
                       signedUrl:String, key: String, cb: SimpleCallback<String?>)
    {
        val body: RequestBody = RequestBody.create(MediaType.parse(mimeType), file)
        Rester.execute(context, Rester.API.PUT_FILE, arrayOf(signedUrl, key, mimeType, file.length(), body),
            Rester.ResterPack(context, { resp, j, h ->
                Lg.i(TAG, "Response Got: $resp, \nResponse: $j, \nHeaders: $h")
                // On success the caller gets the storage key returned by the first step, not the
                // signed URL.
                if(resp == 200) cb.callback(key)
                else
                {
                    D.showToastShort(context, "Upload failed.\nPlease check your internet connection & try again.")
                    cb.callback(null)
                }
            },
            {
                // The isShowing check avoids a second show when the first step already displayed
                // the dialog.
                if(it) if(pd != null && !pd.isShowing) pd.show()
            }))
    }

    @JvmStatic
    fun queueDownload(manager: DownloadManager, url: String, title: String, description: String,
                      folderName: String, fileName: String): Long
    {
        val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(title)
            setDescription(description)
            allowScanningByMediaScanner()
            @Suppress("DEPRECATION")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        val folder = File(folderName)
        // Creates any missing parent folders so the destination URI points into an existing
        // directory.
        if(!folder.exists()) folder.mkdirs()
        val folderPath = folder.path
        Lg.i(TAG, "Folder path: $folderPath")
        Lg.i(TAG, "File name: $fileName")
        request.setDestinationUri(Uri.fromFile(File(folder, fileName)))
        val downloadID = manager.enqueue(request)
        // After 1500 ms on the calling thread's Handler, looks this download up by its id, logs
        // its total size and, when the size is over one byte, sets a size-based description on the
        // request.
        Handler().postDelayed({
            val q = DownloadManager.Query().setFilterById(downloadID)
            val cursor = manager.query(q)
            if(cursor.moveToFirst())
            {
                val size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                Lg.d(TAG, "$title : $size")
                if(size > 1) request.setDescription("Downloading : ${U.getFormattedSize(size.toLong())}")
            }
            else Lg.e(TAG, "download list is empty")
            cursor.close()
        }, 1500)
        // The id from enqueue identifies this download in later DownloadManager queries.
        return downloadID
    }
}
