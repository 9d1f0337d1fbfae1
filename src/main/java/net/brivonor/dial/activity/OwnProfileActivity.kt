/*
 * Shows the signed-in user's stored profile and lets each text field or picture be changed in
 * place. onCreate fills the text views and loads four images with Glide, turning values that fail
 * U.isValidUrl into URLs under C.DEF_BUCKET_HEAD. It then wires one click listener per row or
 * button. Text fields go through a MaterialDialog whose input is handed straight to the matching
 * ProfileApis call, and the birth date goes through a DatePickerDialog whose onDateSet does the
 * same. Picture buttons start GetPic for a result, and onActivityResult maps the request code to
 * an image view, request options and upload key. processImageFile then previews the file, uploads
 * it through FileTransactor and passes the returned URL to ProfileApis.
 */
package net.brivonor.dial.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_profile.*

import net.brivonor.dial.R
import net.brivonor.dial.apis.FileTransactor
import net.brivonor.dial.views.MaterialProgressDialog

/**
 * Implements OnDateSetListener so that pickDob can pass this activity itself as the date picker's
 * callback.
 */
class OwnProfileActivity : BaseActivity(), DatePickerDialog.OnDateSetListener {

    companion object {
        const val TAG = "OwnProfileActivity"

        /**
         * Keys for inputFromUser; the value decides which ProfileApis update and which text view
         * receive the typed text.
         */
        const val INPUT_DISPLAY_NAME = 1
        const val INPUT_FULL_NAME = 2
        const val INPUT_NID_NO = 3
        const val INPUT_ADDRESS = 4

        /**
         * Keys passed from onActivityResult through processImageFile that choose the ProfileApis
         * call once the upload returns a URL; they only need to differ from one another.
         */
        const val UPLOAD_PROFILE_PIC = 5
        const val UPLOAD_NID_FRONT_PIC = 6
        const val UPLOAD_NID_BACK_PIC = 8
        const val UPLOAD_PS_PIC = 7

        /**
         * Request codes for GetPic, with one camera code and one gallery code per picture.
         * onActivityResult treats each pair alike: 128 and 79 both end in ivUserProfile and
         * UPLOAD_PROFILE_PIC. Every code must stay distinct, or two pictures would fall into one
         * branch.
         */
        const val REQ_CAM_PROFILE_PIC = 128
        const val REQ_GALLERY_PROFILE_PIC = 79

        const val REQ_CAM_NID_FRONT = 129
        const val REQ_GALLERY_NID_FRONT = 80

        const val REQ_CAM_NID_BACK = 131
        const val REQ_GALLERY_NID_BACK = 82

        const val REQ_CAM_PS_PHOTO = 130
        const val REQ_GALLERY_PS_PHOTO = 81

    }

    /**
     * Glide options per picture, assigned in initializeUI and reused in processImageFile. Each
     * view shows its own drawable while loading, on error, and as the fallback for a null model.
     * They must be set before any picture result arrives.
     */
    private lateinit var ppReqOpt: RequestOptions
    private lateinit var ppReqOptPs: RequestOptions
    private lateinit var ppReqOptNidFront: RequestOptions
    private lateinit var ppReqOptNidBack: RequestOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title is the stored display name, or "Profile" when that name equals the empty
        // string.
        supportActionBar?.let { ab ->
            ab.title = if (P.getDisplayName(this) != "") P.getDisplayName(this) else "Profile"
        }

        // initializeUI runs first because it assigns the lateinit RequestOptions that later
        // picture results depend on.
        initializeUI()
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so the SIP line shows what P.getSipNumber returns at that
        // moment rather than only the value from creation; an empty value shows as dashes.
        val sip = P.getSipNumber(this)
        tvSipProfile.text = if (U.isEmpty(sip)) "- - -" else sip
    }

    /**
     * Reads every stored field once and writes it into the views. Each image goes through the same
     * two-step check: a value U.isValidUrl rejects is joined to C.DEF_BUCKET_HEAD and checked
     * again. Only a value that then passes is loaded with Glide; otherwise a fixed drawable is
     * set.
     */
    private fun initializeUI() {

        val activity = this // semi redundant - just more readable for following statement

        // Get data
        val sip = P.getSipNumber(this)
        val displayName = P.getDisplayName(activity)
        val full_name = P.getFullName(activity)
        val address = P.getAddress(activity)
        val user_dob = P.getUserDob(activity)
        val nid_no = P.getNidNo(activity)
        val user_name = P.getUserName(activity)
        var profile_pic_url = P.getProfilePic(activity)
        var nid_front_pic_url = P.getNidFrontPicKey(activity)
        var nid_back_pic_url = P.getNidBackPicKey(activity)
        var ps_pl_url = P.getPassportSizePicKey(activity)

        // Show data

        // Log
        Lg.d(TAG, "Profile Url: " + profile_pic_url)
        Lg.d(TAG, "Nid Front Url: " + nid_front_pic_url)
        Lg.d(TAG, "Nid Back Url: " + nid_back_pic_url)
        Lg.d(TAG, "Passport Url: " + ps_pl_url)

        ppReqOpt = RequestOptions()
                .error(R.drawable.user_profile_template)
                .fallback(R.drawable.user_profile_template)
                .placeholder(R.drawable.user_profile_template)

        ppReqOptPs = RequestOptions()
                .error(R.drawable.user_ps_image)
                .fallback(R.drawable.user_ps_image)
                .placeholder(R.drawable.user_ps_image)

        ppReqOptNidFront = RequestOptions()
                .error(R.drawable.nid_placeholder)
                .fallback(R.drawable.nid_placeholder)
                .placeholder(R.drawable.nid_placeholder)

        ppReqOptNidBack = RequestOptions()
                .error(R.drawable.nid_back_placeholder)
                .fallback(R.drawable.nid_back_placeholder)
                .placeholder(R.drawable.nid_back_placeholder)


        tvDisplayNameProfile.text = displayName
        tvFullNameProfile.text = full_name
        tvAddressProfile.text = address

        // A birth date stored as the literal text "null" is shown as blank rather than printed.
        if (user_dob != "null") {
            tvDobProfile.text = user_dob
        } else {
            tvDobProfile.text = ""
        }
        tvNidNoProfile.text = nid_no
        tvSipProfile.text = if (U.isEmpty(sip)) "- - -" else sip
        tvPhoneProfile.text = user_name

        val nidVerificationStatus = P.getNidVerificationStatus(this)

        // An empty status shows as "Not verified"; any other text is shown exactly as stored.
        if (U.isEmpty(nidVerificationStatus)) {
            tvNidVerificationStatus.text = "Not verified"
        } else {
            tvNidVerificationStatus.text = nidVerificationStatus
        }


        // Sets the profile image's height to U.getScreenWidth(this) before any picture is loaded
        // into it.
        ivUserProfile.layoutParams.height = U.getScreenWidth(this)

        // Load Profile Photo with Glide
        if (!U.isValidUrl(profile_pic_url)) {
            // Not a full url, so treat it as a key in the default bucket
            profile_pic_url = U.concatForUrl(C.DEF_BUCKET_HEAD, profile_pic_url)
        }
        // A stored key joined to the bucket head that now passes the check loads from the network.
        // If it still fails, the generic user drawable is set instead of the template used by
        // ppReqOpt.
        if (U.isValidUrl(profile_pic_url)) {
            Glide.with(activity)
                    .load(profile_pic_url)
                    .apply(ppReqOpt)
                    .into(ivUserProfile)
        } else {
            ivUserProfile.setImageResource(R.drawable.user)
        }

        // Load Nid front photo with Glide
        if (!U.isValidUrl(nid_front_pic_url)) {
            // Not a full url, so treat it as a key in the default bucket
            nid_front_pic_url = U.concatForUrl(C.DEF_BUCKET_HEAD, nid_front_pic_url)
        }
        if (U.isValidUrl(nid_front_pic_url)) {
            Glide.with(activity)
                    .load(nid_front_pic_url)
                    .apply(ppReqOptNidFront)
                    .into(ivNidFrontProfile)
        } else {
            ivNidFrontProfile.setImageResource(R.drawable.nid_placeholder)
        }

        // Load Nid back photo with Glide
        if (!U.isValidUrl(nid_back_pic_url)) {
            // Not a full url, so treat it as a key in the default bucket
            nid_back_pic_url = U.concatForUrl(C.DEF_BUCKET_HEAD, nid_back_pic_url)
        }
        if (U.isValidUrl(nid_back_pic_url)) {
            Glide.with(activity)
                    .load(nid_back_pic_url)
                    .apply(ppReqOptNidBack)
                    .into(ivNidBackProfile)
        } else {
            ivNidBackProfile.setImageResource(R.drawable.nid_back_placeholder)
        }

        // Load passport size photo with Glide
        if (!U.isValidUrl(ps_pl_url)) {
            // Not a full url, so treat it as a key in the default bucket
            ps_pl_url = U.concatForUrl(C.DEF_BUCKET_HEAD, ps_pl_url)
        }
        // With no usable URL, the passport-size view gets R.drawable.user. Glide load errors
        // instead show user_ps_image from ppReqOptPs.
        if (U.isValidUrl(ps_pl_url)) {
            Glide.with(activity)
                    .load(ps_pl_url)
                    .apply(ppReqOptPs)
                    .into(ivPPProfile)
        } else {
            ivPPProfile.setImageResource(R.drawable.user)
        }

    }

    /**
     * Reads the current field values once and captures them in the listeners below as the prefill
     * for each input dialog.
     */
    private fun setClickListeners() {
        val activity = this

        val displayName = P.getDisplayName(activity)
        val full_name = P.getFullName(activity)
        val address = P.getAddress(activity)
        val nid_no = P.getNidNo(activity)
        val nid_verification_status = P.getNidVerificationStatus(activity)

        var nid_verified = false
        // Only the exact status "verified" counts; any other text, including empty, leaves the NID
        // pictures changeable.
        nid_verified = when (nid_verification_status) {
            "verified" -> true
            else -> false
        }

        llDisplayNameProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                inputFromUser(INPUT_DISPLAY_NAME, "Display Name", InputType.TYPE_CLASS_TEXT, "Type Here", displayName, "Please give a value")
            }
        })

        llFullNameProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                inputFromUser(INPUT_FULL_NAME, "Full Name", InputType.TYPE_CLASS_TEXT, "Type Here", full_name, "Please give a value")
            }
        })

        llAddressProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                inputFromUser(INPUT_ADDRESS, "Address", InputType.TYPE_CLASS_TEXT, "Type Here", address, "Please give a value")
            }
        })

        llDobProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                pickDob()
            }
        })

        llNidNoProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                inputFromUser(INPUT_NID_NO, "NID Number", InputType.TYPE_CLASS_NUMBER, "Type Here", nid_no, "Please give a value")
            }
        })

        ivCamUpdateProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Profile and passport pictures pass false, so GetPic gets no rectangular-crop
                // flag. The string names which extra is set true, choosing camera or gallery.
                getImg("_key_is_camera_capture", REQ_CAM_PROFILE_PIC, false)
            }
        })

        ivGalleryUpdateProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getImg("_key_is_gallery_chosen", REQ_GALLERY_PROFILE_PIC, false)
            }
        })

        ivCamUpdateNidFrontProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Once the NID is verified, all four NID picture buttons show a toast instead of
                // starting GetPic.
                if (nid_verified) {
                    D.showToastShort(activity, getString(R.string.already_verified_str))
                } else {
                    getImg("_key_is_camera_capture", REQ_CAM_NID_FRONT, true)
                }
            }
        })

        ivGalleryUpdateNidFrontProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (nid_verified) {
                    D.showToastShort(activity, getString(R.string.already_verified_str))
                } else {
                    getImg("_key_is_gallery_chosen", REQ_GALLERY_NID_FRONT, true)
                }
            }
        })

        ivCamUpdateNidBackProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (nid_verified) {
                    D.showToastShort(activity, getString(R.string.already_verified_str))
                } else {
                    getImg("_key_is_camera_capture", REQ_CAM_NID_BACK, true)
                }
            }
        })

        ivGalleryUpdateNidBackProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (nid_verified) {
                    D.showToastShort(activity, getString(R.string.already_verified_str))
                } else {
                    getImg("_key_is_gallery_chosen", REQ_GALLERY_NID_BACK, true)
                }
            }
        })

        ivCamUpdatePPProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getImg("_key_is_camera_capture", REQ_CAM_PS_PHOTO, false)
            }
        })

        ivGalleryUpdatePPProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getImg("_key_is_gallery_chosen", REQ_GALLERY_PS_PHOTO, false)
            }
        })

        btnSignOutProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                U.hideKeyboard(activity)
                signOut(activity)
            }
        })

        // Saving sends nothing itself, because each field went to ProfileApis when its dialog or
        // picker returned. This only shows a toast and leaves the screen.
        profileSaveBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                D.showToastShort(activity, "Profile Information Saved")
                onBackPressed()
            }
        })
    }

    /**
     * ownerKey picks the update call, currVal prefills the box, and errTxt is shown on the field
     * when the entry is empty.
     */
    private fun inputFromUser(ownerKey: Int, title: String, inputTypeEnum: Int, placeHolder: String, currVal: String?, errTxt: String) {
        val tempKey = ownerKey
        val activityContext: Context = this
        // autoDismiss(false) keeps the dialog open after the positive button, so an empty entry
        // can show errTxt in place; the dialog itself is passed to the ProfileApis call.
        // inputRangeRes bounds the text to 2 to 160 characters and marks it in red_soothing
        // outside that range.
        MaterialDialog.Builder(activityContext)
                .title(title)
                .theme(Theme.LIGHT)
                .inputRangeRes(2, 160, R.color.red_soothing)
                .autoDismiss(false)
                .inputType(inputTypeEnum)
                .input(placeHolder, currVal, object : MaterialDialog.InputCallback {
                    override fun onInput(materialDialog: MaterialDialog, charSequence: CharSequence) {
                        val inputEditText = materialDialog.inputEditText
                        // The text is taken as typed, without trimming, despite the variable's
                        // name.
                        val inputTrim = charSequence.toString()
                        if (U.isEmpty(inputTrim)) {
                            inputEditText?.error = errTxt
                        } else {
                            // Each call gets the text, the open dialog, the context, pbProfile and
                            // the text view for that field. For example, INPUT_NID_NO goes through
                            // updateNidNo with tvNidNoProfile.
                            when (tempKey) {
                                INPUT_DISPLAY_NAME -> ProfileApis.updateDisplayName(inputTrim, materialDialog, activityContext, pbProfile, tvDisplayNameProfile)
                                INPUT_FULL_NAME -> ProfileApis.updateFullName(inputTrim, materialDialog, activityContext, pbProfile, tvFullNameProfile)
                                INPUT_NID_NO -> ProfileApis.updateNidNo(inputTrim, materialDialog, activityContext, pbProfile, tvNidNoProfile)
                                INPUT_ADDRESS -> ProfileApis.updateAddress(inputTrim, materialDialog, activityContext, pbProfile, tvAddressProfile)
                                else -> Lg.d(TAG, "Unknown key")
                            }
                        }
                    }
                })
                .show()
    }

    /**
     * Opens the date picker preset to today's date; the chosen date arrives in onDateSet because
     * this activity is the listener.
     */
    private fun pickDob() {
        //Use the current date as the default date in the picker
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        //Create a new instance of DatePickerDialog and return it
        val dpd = DatePickerDialog.newInstance(this, year, month, day)
        dpd.show(supportFragmentManager, "Datepickerdialog")
    }

    // override required method from OnDateSetListener interface
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Starts from the current moment and replaces only year, month and day, so the time of day
        // stays the current one. monthOfYear is zero-based like Calendar.MONTH: picking 5 March
        // 1990 gives year 1990, month 2, day 5.
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        ProfileApis.updateDob(cal, this, pbProfile, tvDobProfile)
    }

    /**
     * Starts GetPic with getPicKey set to true, plus the rectangular-crop extra for the NID sides.
     * The result comes back to onActivityResult under getPicCaptReqCode.
     */
    private fun getImg(getPicKey: String, getPicCaptReqCode: Int, isRectangularPic: Boolean) {
        val i = Intent(this, GetPic::class.java)
        i.putExtra(getPicKey, true)
        if (isRectangularPic) {
            i.putExtra("_key_is_rectangular_picture_crop_or_square", true)
        }
        startActivityForResult(i, getPicCaptReqCode)
    }

    /**
     * Each branch needs RESULT_OK and one of a picture's two codes, reads the TEMP_PIC_PATH extra
     * and hands the file on. An empty path, or any other code or result, goes to super instead.
     * For example, REQ_GALLERY_NID_BACK (82) with a path previews in ivNidBackProfile and uploads
     * under UPLOAD_NID_BACK_PIC.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var tempPicPath: String?
        if (resultCode == RESULT_OK && (requestCode == REQ_CAM_PROFILE_PIC || requestCode == REQ_GALLERY_PROFILE_PIC)) {
            tempPicPath = data?.getStringExtra("TEMP_PIC_PATH")
            if (U.isEmpty(tempPicPath)) {
                // Image was not loaded. Show error using super call
                super.onActivityResult(requestCode, resultCode, data)
            } else {
                val tempPicFile = File(tempPicPath)
                processImageFile(tempPicFile, ivUserProfile, ppReqOpt, UPLOAD_PROFILE_PIC)
            }
        } else if (resultCode == RESULT_OK && (requestCode == REQ_CAM_NID_FRONT || requestCode == REQ_GALLERY_NID_FRONT)) {
            tempPicPath = data?.getStringExtra("TEMP_PIC_PATH")
            if (U.isEmpty(tempPicPath)) {
                // Image was not loaded. Show error using super call
                super.onActivityResult(requestCode, resultCode, data)
            } else {
                val tempPicFile = File(tempPicPath)
                processImageFile(tempPicFile, ivNidFrontProfile, ppReqOptNidFront, UPLOAD_NID_FRONT_PIC)
            }
        } else if (resultCode == RESULT_OK && (requestCode == REQ_CAM_NID_BACK || requestCode == REQ_GALLERY_NID_BACK)) {
            tempPicPath = data?.getStringExtra("TEMP_PIC_PATH")
            if (U.isEmpty(tempPicPath)) {
                // Image was not loaded. Show error using super call
                super.onActivityResult(requestCode, resultCode, data)
            } else {
                val tempPicFile = File(tempPicPath)
                processImageFile(tempPicFile, ivNidBackProfile, ppReqOptNidBack, UPLOAD_NID_BACK_PIC)
            }
        } else if (resultCode == RESULT_OK && (requestCode == REQ_CAM_PS_PHOTO || requestCode == REQ_GALLERY_PS_PHOTO)) {
            tempPicPath = data?.getStringExtra("TEMP_PIC_PATH")
            if (U.isEmpty(tempPicPath)) {
                // Image was not loaded. Show error using super call
                super.onActivityResult(requestCode, resultCode, data)
            } else {
                val tempPicFile = File(tempPicPath)
                processImageFile(tempPicFile, ivPPProfile, ppReqOptPs, UPLOAD_PS_PIC)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shows the picked file at once, then uploads it; tempKey decides which picture field receives
     * the returned URL.
     */
    private fun processImageFile(tempPicFile: File, ivHolder: ImageView, requestOptions: RequestOptions, tempKey: Int) {
        // Glide stuff starts
        // convert bitmap to byte
        val stream = ByteArrayOutputStream()
        // If the file can't be decoded, a toast is shown and nothing is previewed or uploaded.
        val bm = BitmapFactory.decodeFile(tempPicFile.absolutePath) ?: run {
            D.showToastShort(this, "Could not load the image")
            return
        }
        // Re-encoded as PNG for the preview only, and PNG is lossless, so the quality of 100 has
        // no effect. The upload below sends the original file, not these bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()

        Glide.with(this)
                .asBitmap()
                .load(byteArray)
                .apply(requestOptions)
                .into(ivHolder)
        // Glide stuff end

        // upload file
        val activityContext: Context = this

        val mimeType = U.getMimeType(activityContext, tempPicFile)
        // Built before the upload starts and handed to FileTransactor; the upload callback
        // dismisses it.
        val pd = getProgressDialog(tempPicFile)

        FileTransactor.upload(activityContext, tempPicFile, mimeType, pd, object : SimpleCallback<String?> {
            override fun callback(s: String?) {
                // pbProfile is hidden and the dialog closed on every callback, whether or not a
                // URL came back.
                pbProfile.visibility = View.GONE
                pd.dismiss()
                Lg.d(TAG, "Upload url: " + s)
                // Only a non-null, non-empty URL is stored. Otherwise the local preview stays on
                // screen, but no ProfileApis call is made.
                if (s != null && U.notEmpty(s)) {
                    when (tempKey) {
                        UPLOAD_PROFILE_PIC -> ProfileApis.updateProfilePicture(s, activityContext, pbProfile)
                        UPLOAD_NID_FRONT_PIC -> ProfileApis.updateNidPictureFront(s, activityContext, pbProfile)
                        UPLOAD_NID_BACK_PIC -> ProfileApis.updateNidPictureBack(s, activityContext, pbProfile)
                        UPLOAD_PS_PIC -> ProfileApis.updatePassportSizePicture(s, activityContext, pbProfile)
                        else -> Lg.d(TAG, "Unknown key")
                    }
                }
            }
        })
    }

    /**
     * Builds a non-cancelable, indeterminate progress dialog titled "Uploading Image".
     * cancelable(false) and autoDismiss(false) leave closing it to the upload callback.
     */
    private fun getProgressDialog(tempPicFile: File): MaterialProgressDialog {
        // prepare input params
        val activityContext: Context = this
        val pdb = MaterialDialog.Builder(activityContext)
                .title("Uploading Image")
                .iconRes(R.mipmap.ic_launcher)
                .progress(true, 0)
                .cancelable(false)
                .autoDismiss(false)
                .theme(Theme.LIGHT)
                .progressIndeterminateStyle(true)
        val msg = "Uploading: " + tempPicFile.name
        // Decodes the file a second time to give the dialog a bitmap; BitmapFactory returns null
        // if decoding fails.
        val b = BitmapFactory.decodeFile(tempPicFile.path)
        return MaterialProgressDialog(msg, b, pdb)
    }

    /**
     * Layout inflated for this screen; its view ids are the ones reached through the synthetic
     * imports above.
     */
    override fun getLayoutResId(): Int = R.layout.activity_profile

    override fun getDisplayHomeAsUpEnabled(): Boolean = true

    override fun getPageTitle(): String? = "My Profile"

}
