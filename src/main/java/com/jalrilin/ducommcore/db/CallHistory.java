/*
 * Room entity and Parcelable for one call-log record, holding the thread and peer details, phone,
 * timing, talk time, data used and status. Room builds rows through the first constructor; the
 * others are marked @Ignore. The Parcel constructor and writeToParcel must read and write fields
 * in the same order, so an instance survives being passed between Android components. count is set
 * by no constructor; the grouped query in CallHistoryDao fills it.
 */
package com.jalrilin.ducommcore.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class CallHistory implements Parcelable {

    /**
     * The constructors leave this at 0, so Room assigns a key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String callId;

    public String threadId;

    public String threadName;

    public String phone;

    public String threadImage;

    public long time;

    public long talkTime;

    public String status;

    public String threadType;

    public String callType;

    public String jaUsers;

    public long dataUsed;

    public boolean isVideoCall;

    /**
     * Number of rows in a group when read through loadAllCallHistory's COUNT(*); 0 for records
     * built in code.
     */
    public int count;

    // constructor
    public CallHistory(String threadName, String threadImage, String phone, String threadId,
                       String threadType, String callType, boolean isVideoCall, String status, long time, long talkTime,long dataUsed, String jaUsers) {
        // count is left at 0.
        this.threadName = threadName;
        // callId is not set here and stays null until setCallId or one of the DAO's callId updates
        // assigns it.
        this.threadImage = threadImage;
        this.phone = phone;
        this.threadId = threadId;
        this.threadType = threadType;
        this.callType = callType;
        this.status = status;
        this.time = time;
        this.talkTime = talkTime;
        this.dataUsed = dataUsed;
        this.isVideoCall = isVideoCall;
        this.jaUsers = jaUsers;
    }

    // constructor - the trailing flag is not used
    @Ignore
    public CallHistory(String threadName, String threadImage, String phone, String threadId,
                       String threadType, String callType, boolean isVideoCall, String status, long time, long talkTime,long dataUsed, String jaUserNamesStr, boolean explicitError) {
        // Assigns exactly the fields of the Room constructor, so callId stays null and id and
        // count stay 0.
        this.threadName = threadName;
        this.threadImage = threadImage;
        this.phone = phone;
        this.threadId = threadId;
        this.threadType = threadType;
        this.callType = callType;
        this.status = status;
        this.time = time;
        this.talkTime = talkTime;
        this.dataUsed = dataUsed;
        this.isVideoCall = isVideoCall;
        this.jaUsers = jaUserNamesStr;
    }

    // constructor for Parcelable. Do not delete
    @Ignore
    protected CallHistory(Parcel in) {
        // Reads in exactly the order writeToParcel writes; reordering or adding a field on one
        // side shifts every later value.
        this.id = in.readInt();
        this.callId = in.readString();
        this.threadId = in.readString();
        this.threadName = in.readString();
        this.phone = in.readString();
        this.threadImage = in.readString();
        this.time = in.readLong();
        this.talkTime = in.readLong();
        this.dataUsed = in.readLong();
        this.status = in.readString();
        this.threadType = in.readString();
        this.callType = in.readString();
        this.jaUsers = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        this.isVideoCall = in.readByte() != 0;
        this.count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.callId);
        dest.writeString(this.threadId);
        dest.writeString(this.threadName);
        dest.writeString(this.phone);
        dest.writeString(this.threadImage);
        dest.writeLong(this.time);
        dest.writeLong(this.talkTime);
        dest.writeLong(this.dataUsed);
        dest.writeString(this.status);
        dest.writeString(this.threadType);
        dest.writeString(this.callType);
        dest.writeString(this.jaUsers);
        dest.writeByte((byte)(isVideoCall ? 1 : 0));
        dest.writeInt(this.count);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds instances through the protected
     * Parcel constructor.
     */
    public static final Creator<CallHistory> CREATOR = new Creator<CallHistory>() {
        @Override
        public CallHistory createFromParcel(Parcel in) {
            return new CallHistory(in);
        }

        @Override
        public CallHistory[] newArray(int size) {
            return new CallHistory[size];
        }
    };

    //#############GETTER AND SETTER METHODS##############

    public String getCallId() {
        return this.callId;
    }

    public void setCallId(String newCallId) {
        this.callId = newCallId;
    }

    /**
     * Several getters differ from their field names: getCallStatus returns status, getCallTime
     * returns time, and getJaUserNamesStr returns jaUsers.
     */
    public String getCallStatus() {
        return this.status;
    }

    public long getCallTime() {
        return this.time;
    }

    public long getTalkTime() {
        return this.talkTime;
    }

    public long getDataUsed() {
        return this.dataUsed;
    }

    public String getCallType() {
        return this.callType;
    }

    public void setStatus(String newStatus) {
        this.status = newStatus;
    }

    public String getThreadImage() {
        return this.threadImage;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public String getJaUserNamesStr() {
        return this.jaUsers;
    }

    public boolean getIsVideoCall() {
        return this.isVideoCall;
    }

    public String getThreadType() {
        return this.threadType;
    }

}
