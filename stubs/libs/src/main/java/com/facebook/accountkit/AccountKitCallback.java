// Stand-in for the Account Kit sign-in service (gone): the answer to an account query.
package com.facebook.accountkit;

public interface AccountKitCallback<T> {
    void onSuccess(T result);

    void onError(AccountKitError error);
}
