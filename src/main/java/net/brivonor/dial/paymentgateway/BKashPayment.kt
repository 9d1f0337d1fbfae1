/*
 * Holds one payment record that can be built from a JSON object or restored from a Parcel, so it
 * can travel as an Intent extra, as BalanceActivityDemo sends it. The JSON constructor pulls each
 * field by key, and joStr keeps the whole source JSON text. writeToParcel and the Parcel
 * constructor must use the same field order. equals and hashCode cover the same six properties.
 */
package net.brivonor.dial.paymentgateway

import android.os.Parcel
import android.os.Parcelable

import com.jalrilin.ducommcore.utils.U

import org.json.JSONObject

data class BKashPayment(val paymentId:String, val amount:Int, val invoiceId:Int, val createTime:String?, val transactionStatus:String? , var joStr:String?):Parcelable{

    /**
     * The key "merchantInvoiceNumber" fills invoiceId, and jo.toString() keeps the complete
     * object, including keys that are not mapped to a property.
     */
    constructor(jo:JSONObject):this(U.getStringJ(jo, "paymentID"), U.getIntJ(jo, "amount"), U.getIntJ(jo, "merchantInvoiceNumber"), U.getStringJ(jo, "createTime"), U.getStringJ(jo, "transactionStatus"), jo.toString())
    /**
     * Reads in exactly the order writeToParcel writes. A null first string becomes "" because
     * paymentId is non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * The Parcel constructor reads this order back, so a new field must go at the same position in
     * both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(paymentId)
        parcel.writeInt(amount)
        parcel.writeInt(invoiceId)
        parcel.writeString(createTime)
        parcel.writeString(transactionStatus)
        parcel.writeString(joStr)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator through the static CREATOR field that a companion object with
     * this name produces.
     */
    companion object CREATOR : Parcelable.Creator<BKashPayment> {
        override fun createFromParcel(parcel: Parcel): BKashPayment {
            return BKashPayment(parcel)
        }

        override fun newArray(size: Int): Array<BKashPayment?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The output includes joStr, so it repeats the full raw JSON.
     */
    override fun toString(): String {
        return "BKashPayment(paymentId='$paymentId', amount=$amount, invoiceId=$invoiceId, createTime=$createTime, transactionStatus=$transactionStatus, joStr=$joStr)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BKashPayment) return false

        if (paymentId != other.paymentId) return false
        if (amount != other.amount) return false
        if (invoiceId != other.invoiceId) return false
        if (createTime != other.createTime) return false
        if (transactionStatus != other.transactionStatus) return false
        if (joStr != other.joStr) return false

        return true
    }

    /**
     * Mixes the fields in the same order equals compares them, so equal objects always give equal
     * hashes; nullable strings add 0 when null.
     */
    override fun hashCode(): Int {
        var result = paymentId.hashCode()
        result = 31 * result + amount
        result = 31 * result + invoiceId
        result = 31 * result + (createTime?.hashCode() ?: 0)
        result = 31 * result + (transactionStatus?.hashCode() ?: 0)
        result = 31 * result + (joStr?.hashCode() ?: 0)
        return result
    }


}
