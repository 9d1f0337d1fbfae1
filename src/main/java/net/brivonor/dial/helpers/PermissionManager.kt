/*
 * Checks Android runtime permissions for an activity and, when some are missing, asks for them
 * behind a non-cancelable OK dialog that explains why. The multi-permission methods reduce the
 * given (permission, message) pairs to the ungranted ones, join their messages into one sentence,
 * and request only those names when OK is pressed. They return true only when nothing is missing.
 * The singleton keeps the current dialog and its message in shared fields, and the dialog
 * reference is dropped when its window detaches. Grant results go to the activity under the given
 * request code, not back to this object.
 */
package net.brivonor.dial.helpers

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.jalrilin.ducommcore.callback.GenericCallbacks
import net.brivonor.dial.R

object PermissionManager {

    /**
     * 멀티 퍼미션 요청
     *  Activity activity, ArrayList<Pair<String,String>> permissionsList
     *  permissionsList에 퍼미션명세,퍼미션메시지 Pair<String,String>형식으로 넣어준다.
     */
    @JvmStatic
    fun requestMultiPermission(
        activity: Activity,
        permissionsList: MutableList<Pair<String, String>>,
        reqCode: Int,
        listener: DialogInterface.OnClickListener? = null
    ): Boolean {
        // permissionsNeeded collects the names passed to the system request, and permissionsList1
        // keeps the matching pairs so their messages can be joined.
        val permissionsNeeded = ArrayList<String>()
        val permissionsList1 = ArrayList<Pair<String, String>>()

        for (i in permissionsList.indices) {
            if (ContextCompat.checkSelfPermission(activity, permissionsList[i].first ?: "") != PackageManager.PERMISSION_GRANTED) {
                permissionsList1.add(permissionsList[i])
                permissionsNeeded.add(permissionsList[i].first ?: "")
            }
        }

        if (permissionsNeeded.size > 0) {
            // Joins the messages of missing pairs. For A, B and C, the loop adds ", B" and the
            // last step adds " and C", giving "You need to grant access to A, B and C". With one
            // pair it ends after "A", and with two the loop is skipped.
            var message = "You need to grant access to " + permissionsList1[0].second
            for (i in 1 until permissionsList1.size - 1) message =
                message + ", " + permissionsList1[i].second
            if (permissionsList1.size - 1 > 0) message =
                message + " and " + permissionsList1[permissionsList1.size - 1].second


            // OK clears curMessage and requests only the missing names. When listener is null, the
            // four-argument overload adds no Cancel button, so OK is the only way out of the
            // dialog.
            showMessageOKCancel(activity, message, DialogInterface.OnClickListener { _, _ ->
                curMessage = null
                ActivityCompat.requestPermissions(
                    activity,
                    permissionsNeeded.toTypedArray(),
                    reqCode
                )
            }, listener)
            // False means the request waits behind the dialog, and the outcome comes later through
            // the activity's permission result.
            return false
        }
        return true
    }

    /**
     * 멀티 퍼미션 요청
     *  Activity activity, ArrayList<Pair<String,String>> permissionsList
     *  permissionsList에 퍼미션명세,퍼미션메시지 Pair<String,String>형식으로 넣어준다.
     */
    @JvmStatic
    fun requestMultiPermissionWithDialogCallback(
        activity: Activity,
        permissionsList: MutableList<Pair<String, String>>,
        reqCode: Int,
        dialogCallBack: GenericCallbacks
    ): Boolean {
        val permissionsNeeded = ArrayList<String>()
        val permissionsList1 = ArrayList<Pair<String, String>>()

        for (i in permissionsList.indices) {
            if (ContextCompat.checkSelfPermission(activity, permissionsList[i].first ?: "") != PackageManager.PERMISSION_GRANTED) {
                permissionsList1.add(permissionsList[i])
                permissionsNeeded.add(permissionsList[i].first ?: "")
            }
        }

        if (permissionsNeeded.size > 0) {
            var message = "You need to grant access to " + permissionsList1[0].second
            for (i in 1 until permissionsList1.size - 1) message =
                message + ", " + permissionsList1[i].second
            if (permissionsList1.size - 1 > 0) message =
                message + " and " + permissionsList1[permissionsList1.size - 1].second

            // Cancel closes the dialog and reports failure through the callback, so the caller
            // learns that no system request was made.
            val listener = object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    okCancelDialog?.cancel()
                    dialogCallBack.onError("Permission dialog Canceled")
                }

            }
            showMessageOKCancel(activity, message, object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    // onSuccess runs when OK is pressed, before the system request starts. It
                    // means the user accepted the explanation, not that any permission was
                    // granted.
                    dialogCallBack.onSuccess()
                    okCancelDialog?.cancel()
                    curMessage = null
                    ActivityCompat.requestPermissions(
                        activity,
                        permissionsNeeded.toTypedArray(),
                        reqCode
                    )
                }

            }, listener)
            return false
        }
        return true

    }

    /**
     * Only one dialog is tracked at a time, and showing another one overwrites both fields.
     */
    private var curMessage: String? = null
    private var okCancelDialog: AlertDialog?= null
    private fun showMessageOKCancel(
        activity: Activity,
        message: String,
        okListener: DialogInterface.OnClickListener?
    ) {
        curMessage = message
        // This overload always adds a Cancel button with no listener, which only closes the
        // dialog. setCancelable(false) stops the back key or an outside touch from dismissing it.
        okCancelDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
            .setMessage(curMessage)
            .setPositiveButton(activity.getString(android.R.string.ok), okListener)
            .setNegativeButton(activity.getString(android.R.string.cancel), null)
            .setCancelable(false)
            .create()
        // The detach listener is attached before show, so the field is cleared however the window
        // later goes away.
        forgetOnDetach(okCancelDialog!!)
        okCancelDialog?.show()
    }

    private fun showMessageOKCancel(
        activity: Activity,
        message: String,
        okListener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnClickListener?
    ) {
        curMessage = message

        val alertBuilder = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
            .setMessage(curMessage)
            .setPositiveButton(activity.getString(android.R.string.ok), okListener)
            .setCancelable(false)

        if(cancelListener!=null){
            alertBuilder.setNegativeButton(activity.getString(android.R.string.cancel), cancelListener)
        }

       okCancelDialog = alertBuilder.create()
        forgetOnDetach(okCancelDialog!!)
        okCancelDialog?.show()

    }

    /**
     * Drops the reference once the dialog's window goes away: by its buttons, or with its
     * activity, which removes the window without calling any dismiss listener.
     */
    private fun forgetOnDetach(dialog: AlertDialog) {
        dialog.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // The identity check stops an older dialog that detaches late from clearing the
                // reference to a newer one.
                if (okCancelDialog === dialog) okCancelDialog = null
            }
        })
    }

    /**
     * 퍼미션 요청
     * Activity activity, permission명,요청코드,요청메시지
     * 필요한 퍼미션이 없는 경우 퍼미션 요청을 하고 false를 return 한다.
     * 필요한 퍼미션이 모두 있는 경우 true를 return 한다.
     */
    @JvmStatic
    fun requestSinglePermission(
        activity: Activity,
        permissionName: String,
        reqCode: Int,
        reqMsg: String
    ): Boolean {

        if (ContextCompat.checkSelfPermission(
                activity,
                permissionName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            //퍼미션필요
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permissionName
                )
            ) {
                showMessageOKCancel(
                    activity,
                    reqMsg,
                    DialogInterface.OnClickListener { _, _ ->
                        curMessage = null
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(permissionName),
                            reqCode
                        )
                    })
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(permissionName), reqCode)
            }
            // Returns false in both branches because the grant result arrives asynchronously
            // through the activity.
            return false
        }
        return true
    }

    /**
     * 퍼미션 확인
     * Activity activity, ArrayList<Pair<String,String>> permissionsList
     * 목록의 첫 번째 퍼미션이 허용된 경우 true를 return 한다.
     * 목록이 비어 있거나 허용되지 않은 경우 false를 return 한다.
     */
    @JvmStatic
    fun checkIsPermissionGranted(
        activity: Activity,
        permissionsList: ArrayList<Pair<String, String>>
    ): Boolean {
        val permissionsNeeded = ArrayList<String>()
        val permissionsList1 = ArrayList<Pair<String, String>>()

        // Only the first pair is checked, so a granted first entry returns true even if later ones
        // are denied. An empty list returns false.
        if (permissionsList.size > 0) {
            return (ContextCompat.checkSelfPermission(
                activity,
                permissionsList[0].first ?: ""
            ) == PackageManager.PERMISSION_GRANTED)
        }
        return false

    }



}
