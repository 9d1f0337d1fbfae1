// Stand-in for the Account Kit sign-in service (gone): an error it reports.
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        NO_ACCOUNT("No account is signed in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + errorType.getMessage();
    }
}
