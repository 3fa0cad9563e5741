package com.pelsalia.billing;

/** A failed billing operation, carrying its IabResult. */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
