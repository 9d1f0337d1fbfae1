// Stand-in for the Account Kit sign-in service (gone): no account is ever signed in.
package com.facebook.accountkit;

public final class AccountKit {
    private AccountKit() {}

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCOUNT));
    }
}
