package com.rallavan.androidtiendaalemana.utils;

/**
 * Exception thrown when something went wrong with in-app billing
 */
public class IabException extends Exception {

    private static final long serialVersionUID = 3837517496991442622L;
    /**
     * The associated result
     */
    final IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int code, String message) {
        this(new IabResult(code, message));
    }

    /**
     * The exception message is taken from the result, so r must not be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int code, String message, Exception cause) {
        this(new IabResult(code, message), cause);
    }

    /**
     * Returns the result of the message.
     *
     * @return IabResult containing more information about this message.
     */
    public IabResult getResult() {
        return mResult;
    }
}
