// Stand-in for the Account Kit sign-in service (gone): a signed-in account (there never is one).
package com.facebook.accountkit;

public final class Account {
    private final String id;
    private final String phoneNumber;

    Account(String id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
