/*
 * Lets the user name a group thread, pick a group photo and save both to the server. Member IDs
 * arrive as a JSON array string in the "users_str" extra and are looked up in the cache for a
 * four-column preview grid. Tapping the photo starts GetPic. The returned temp file is shown
 * circle-cropped and uploaded, and the upload result becomes groupPicKey. Saving sends the name
 * and groupPicKey as an UPDATE_GROUP request for the "threadId" extra, and a 200 response opens
 * ChatActivity with the same extras.
 */
package net.brivonor.dial.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import java.io.ByteArrayOutputStream
import java.io.File

import net.brivonor.dial.R
import net.brivonor.dial.adapter.AddedGroupContactAdapter
import net.brivonor.dial.apis.FileTransactor
import net.brivonor.dial.views.MaterialProgressDialog

import org.json.JSONArray
import org.json.JSONException

class GroupFinalizeActivity : BaseActivity() {

    /**
     * Holds the key returned by the photo upload. It stays empty until the upload callback sets
     * it, so a save tapped earlier sends whatever value it holds at that moment.
     */
    private var groupPicKey = ""

    override fun getLayoutResId() = R.layout.activity_group_finalize

    override fun getDisplayHomeAsUpEnabled() = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val etName = findViewById<EditText>(R.id.etNameFinalizeGroup)
        etName.requestFocus()
        val opponents = ArrayList<OiiUser?>()
        try {
            // A missing extra parses as an empty array and leaves the grid empty. Malformed JSON
            // is caught below, keeping any users added before the bad entry.
            val ja = JSONArray(intent.getStringExtra("users_str") ?: "[]")
            val len = ja.length()
            for (i in 0 until len) {
                val oii = CacheManager.getOiiUser(ja.getString(i) ?: "")
                opponents.add(oii)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val addedContacts = findViewById<RecyclerView>(R.id.rvAddedContactsFinalizeGroup)
        addedContacts.layoutManager = GridLayoutManager(this, 4)
        addedContacts.adapter = AddedGroupContactAdapter(this, opponents, false)

        findViewById<ImageView>(R.id.ivPhotoFinalizeGroup).setOnClickListener {
            startActivityForResult(Intent(this,
                    GetPic::class.java), REQ_PICTURE)
        }

        findViewById<Button>(R.id.btnCancelFinalizeGroup).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnSaveFinalizeGroup).setOnClickListener {
            val et = findViewById<EditText>(R.id.etNameFinalizeGroup)
            // The field is read at tap time, so the latest typed name is saved together with the
            // current groupPicKey.
            saveGroup(et.text.toString(), groupPicKey)
        }

    }

    private fun saveGroup(name: String, picKey: String) {
        // The arguments are the thread id from the launching intent (empty if absent), followed by
        // a PUT body built from the name and the picture key.
        Rester.execute(this, Rester.API.UPDATE_GROUP,
                arrayOf(intent.getStringExtra("threadId") ?: "",
                        Rester.getPUTBody(ArrayMap<String, Any?>().apply {
                            put("name", name)
                            put("picture", picKey)
                        })),
                Rester.ResterPack(this, { statusCode, _, _ ->
                    findViewById<ProgressBar>(R.id.pbFinalizeGroup).visibility = View.GONE
                    findViewById<Button>(R.id.btnSaveFinalizeGroup).isEnabled = true

                    // Only a 200 opens the chat. Any other status leaves this screen open with
                    // Save re-enabled, so the user can retry.
                    if (statusCode == 200) {
                        // All of this screen's extras are forwarded, including threadId and
                        // users_str, plus the new name as threadTitle. finish() then drops this
                        // screen from the back stack.
                        startActivity(Intent(this,
                                ChatActivity::class.java)
                                .putExtras(intent)
                                .putExtra("threadTitle", name))
                        finish()
                    }
                }, { showLoader ->
                    findViewById<ProgressBar>(R.id.pbFinalizeGroup).visibility = if (showLoader) View.VISIBLE else View.GONE
                    // While a request runs, the bar is shown and Save is disabled, which blocks
                    // duplicate submits.
                    findViewById<Button>(R.id.btnSaveFinalizeGroup).isEnabled = !showLoader
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_PICTURE) {
            // GetPic returns a file path in TEMP_PIC_PATH. resultCode is not checked; an absent or
            // empty path falls through to default handling, and nothing is uploaded.
            val path = data?.getStringExtra("TEMP_PIC_PATH")
            if (U.isEmpty(path)) {
                super.onActivityResult(requestCode, resultCode, data) // No picture was returned
                return
            }
            processProfilePicFile(File(path))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun processProfilePicFile(pic: File) {
        val stream = ByteArrayOutputStream()
        // Returns silently if the file cannot be decoded as an image.
        val bm = BitmapFactory.decodeFile(pic.absolutePath) ?: return
        // The PNG bytes in memory serve only the preview; PNG is lossless, so the quality value of
        // 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream)

        val requestOptions = RequestOptions
                .circleCropTransform()

        Glide.with(this)
                .asBitmap()
                .load(stream.toByteArray())
                .apply(requestOptions)
                .into(findViewById<ImageView>(R.id.ivPhotoFinalizeGroup))

        // The original file, not the PNG bytes, is what gets uploaded, with its MIME type taken
        // from the file.
        val mimeType = U.getMimeType(this, pic)

        val progress = getProgressDialog(pic)
        // When the upload completes, the callback hides the bar and dismisses the dialog. A null
        // result resets groupPicKey to empty.
        FileTransactor.upload(this, pic, mimeType, progress, object : SimpleCallback<String?> {
            override fun callback(result: String?) {
                findViewById<ProgressBar>(R.id.pbFinalizeGroup).visibility = View.GONE
                progress.dismiss()
                Lg.d(TAG, "Upload url: $result")
                groupPicKey = result ?: ""
            }
        })
    }

    /**
     * Builds an indeterminate, non-cancelable dialog that stays up until the upload callback
     * dismisses it. Its content is the file name and a decoded copy of the picture.
     */
    private fun getProgressDialog(pic : File): MaterialProgressDialog {
        val builder = MaterialDialog.Builder(this).title("Group Photo Upload")
                .iconRes(R.mipmap.ic_launcher).progress(true, 0).cancelable(false).autoDismiss(false).progressIndeterminateStyle(true)
        return MaterialProgressDialog("Uploading: ${pic.name}", BitmapFactory.decodeFile(pic.path), builder)
    }

    companion object {
        private const val TAG = ""
        /**
         * onActivityResult matches this request code to recognize the GetPic result.
         */
        private const val REQ_PICTURE = 211
    }
}
