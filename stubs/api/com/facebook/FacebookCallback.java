/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook;

public interface FacebookCallback<T> {
    void onCancel();

    void onError(FacebookException error);

    void onSuccess(T result);
}
