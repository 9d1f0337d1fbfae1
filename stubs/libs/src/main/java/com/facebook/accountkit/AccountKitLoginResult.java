// Stand-in for the Account Kit sign-in service (gone): the result its sign-in screen hands back.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccountKitError error;
    private final boolean cancelled;
    private final AccessToken accessToken;
    private final String authorizationCode;

    public AccountKitLoginResult(AccountKitError error, boolean cancelled, AccessToken accessToken, String authorizationCode) {
        this.error = error;
        this.cancelled = cancelled;
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(error == null ? null : error.getErrorType().name());
        out.writeInt(cancelled ? 1 : 0);
        out.writeString(accessToken == null ? null : accessToken.getAccountId());
        out.writeString(authorizationCode);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String type = in.readString();
            boolean cancelled = in.readInt() != 0;
            String accountId = in.readString();
            return new AccountKitLoginResult(type == null ? null : new AccountKitError(AccountKitError.Type.valueOf(type)),
                    cancelled, accountId == null ? null : new AccessToken(accountId), in.readString());
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
