package com.rallavan.androidtiendaalemana.service;

import android.content.Context;

/**
 * Client side of the link to the download service.
 */
public interface IStub {

    /**
     * Binds the download service when it is running. Ends in exactly one call of the client's
     * onServiceConnected(Messenger) or onNoActiveService().
     */
    void connect(Context c);

    void disconnect(Context c);
}
