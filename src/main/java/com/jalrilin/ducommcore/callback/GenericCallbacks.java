/*
 * Reports an outcome: any number of result objects on success, or an error string.
 */
package com.jalrilin.ducommcore.callback;

public interface GenericCallbacks {

    void onSuccess(Object... object);

    void onError(String errorDetail);

}
