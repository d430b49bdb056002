/*
 * Holds one response code; success means exactly zero, so every negative helper code and every
 * positive service code counts as failure.
 */
package gsn.game.billing;

/**
 * The outcome of an IabHelper operation: a billing response code (0 is success) or one of
 * IabHelper's own negative codes.
 */
public class IabResult {
    int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse;
    }
}
