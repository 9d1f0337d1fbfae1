// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_profile.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.brivonor.dial.R

/**
 * Each of these 28 getters runs a fresh findViewById on the activity it is called on. Code that
 * touches many of them, or the same one in a loop, pays one view-tree search per read. It is
 * cheaper to read each view once into a local.
 */
val Activity.btnSignOutProfile: Button get() = findViewById(R.id.btnSignOutProfile)
val Activity.ivCamUpdateNidBackProfile: ImageView get() = findViewById(R.id.ivCamUpdateNidBackProfile)
val Activity.ivCamUpdateNidFrontProfile: ImageView get() = findViewById(R.id.ivCamUpdateNidFrontProfile)
val Activity.ivCamUpdatePPProfile: ImageView get() = findViewById(R.id.ivCamUpdatePPProfile)
/**
 * The camera and gallery icons come in two groups of four, sharing the suffixes NidBack, NidFront,
 * PP and the bare Profile. Each property is independent, so wiring clicks means naming every one
 * of the eight.
 */
val Activity.ivCamUpdateProfile: ImageView get() = findViewById(R.id.ivCamUpdateProfile)
val Activity.ivGalleryUpdateNidBackProfile: ImageView get() = findViewById(R.id.ivGalleryUpdateNidBackProfile)
val Activity.ivGalleryUpdateNidFrontProfile: ImageView get() = findViewById(R.id.ivGalleryUpdateNidFrontProfile)
val Activity.ivGalleryUpdatePPProfile: ImageView get() = findViewById(R.id.ivGalleryUpdatePPProfile)
val Activity.ivGalleryUpdateProfile: ImageView get() = findViewById(R.id.ivGalleryUpdateProfile)
val Activity.ivNidBackProfile: ImageView get() = findViewById(R.id.ivNidBackProfile)
val Activity.ivNidFrontProfile: ImageView get() = findViewById(R.id.ivNidFrontProfile)
val Activity.ivPPProfile: ImageView get() = findViewById(R.id.ivPPProfile)
val Activity.ivUserProfile: ImageView get() = findViewById(R.id.ivUserProfile)
/**
 * The ll* rows are declared LinearLayout and the tv* fields TextView. If the layout changes a
 * view's class, the declared type here has to change with it, or every read throws
 * ClassCastException.
 */
val Activity.llAddressProfile: LinearLayout get() = findViewById(R.id.llAddressProfile)
val Activity.llDisplayNameProfile: LinearLayout get() = findViewById(R.id.llDisplayNameProfile)
val Activity.llDobProfile: LinearLayout get() = findViewById(R.id.llDobProfile)
val Activity.llFullNameProfile: LinearLayout get() = findViewById(R.id.llFullNameProfile)
val Activity.llNidNoProfile: LinearLayout get() = findViewById(R.id.llNidNoProfile)
val Activity.pbProfile: ProgressBar get() = findViewById(R.id.pbProfile)
/**
 * Breaks the tv/iv/ll prefix pattern but behaves like every other getter here: a Button found by
 * id on each read.
 */
val Activity.profileSaveBtn: Button get() = findViewById(R.id.profileSaveBtn)
val Activity.tvAddressProfile: TextView get() = findViewById(R.id.tvAddressProfile)
val Activity.tvDisplayNameProfile: TextView get() = findViewById(R.id.tvDisplayNameProfile)
val Activity.tvDobProfile: TextView get() = findViewById(R.id.tvDobProfile)
val Activity.tvFullNameProfile: TextView get() = findViewById(R.id.tvFullNameProfile)
val Activity.tvNidNoProfile: TextView get() = findViewById(R.id.tvNidNoProfile)
val Activity.tvNidVerificationStatus: TextView get() = findViewById(R.id.tvNidVerificationStatus)
val Activity.tvPhoneProfile: TextView get() = findViewById(R.id.tvPhoneProfile)
val Activity.tvSipProfile: TextView get() = findViewById(R.id.tvSipProfile)
