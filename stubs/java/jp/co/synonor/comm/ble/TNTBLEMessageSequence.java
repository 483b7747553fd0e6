// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTBLEMessageSequence: a run of request and
// reply messages on a peripheral, ending with complete, fail or cancel to its listener.
package jp.co.synonor.comm.ble;

abstract class TNTBLEMessageSequence {
    interface TNTBLEMessageSequenceListener {
        void onSequenceComplete(int requestType);
        void onSequenceFailed(int statusCode);
        void onSequenceCanceled(int reason);
    }

    final int requestType;
    private final TNTBLEPeripheral mPeripheral;
    private final TNTBLEMessageSequenceListener mListener;
    private boolean mFinished;

    TNTBLEMessageSequence(int requestType, TNTBLEPeripheral peripheral, TNTBLEMessageSequenceListener listener) {
        this.requestType = requestType;
        mPeripheral = peripheral;
        mListener = listener;
    }

    protected abstract void onStart();

    /** status -1 = a reply arrived (response set); otherwise the link failed with that code. */
    public abstract void onResponse(TNTBLEMessage request, TNTBLEResponse response, int status);

    final void start() {
        onStart();
    }

    final TNTBLEPeripheral getPeripheral() {
        return mPeripheral;
    }

    final void complete(int status) {
        if (!mFinished) {
            mFinished = true;
            mListener.onSequenceComplete(requestType);
        }
    }

    final void fail(int statusCode) {
        if (!mFinished) {
            mFinished = true;
            mListener.onSequenceFailed(statusCode);
        }
    }

    final void cancel(int reason) {
        if (!mFinished) {
            mFinished = true;
            mListener.onSequenceCanceled(reason);
        }
    }
}
