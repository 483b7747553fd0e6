// Part of the scale SDK stand-in: the one-message sequence behind each app request of
// TNTBLEPeripheral; it hands the parsed reply (or the failure code) to the TNTBLEPeripheralListener.
package jp.co.synonor.comm.ble;

final class RequestSequence extends TNTBLEMessageSequence {
    private final TNTBLEMessage mMessage;
    private final int mUserId;

    RequestSequence(TNTBLEMessage message, int userId, final TNTBLEPeripheral peripheral) {
        super(message.type, peripheral, new TNTBLEMessageSequenceListener() {
            @Override
            public void onSequenceComplete(int requestType) {
                TNTBLEPeripheral.setSequence(peripheral, null);
            }

            @Override
            public void onSequenceFailed(int statusCode) {
                TNTBLEPeripheral.setSequence(peripheral, null);
            }

            @Override
            public void onSequenceCanceled(int reason) {
                TNTBLEPeripheral.setSequence(peripheral, null);
            }
        });
        mMessage = message;
        mUserId = userId;
    }

    @Override
    protected void onStart() {
        getPeripheral().sendMessage(mMessage);
    }

    @Override
    public void onResponse(TNTBLEMessage request, TNTBLEResponse response, int status) {
        if (status == -1 && response.deviceStatus != 0) {
            status = response.deviceStatus;
        }
        byte[] data = status == -1 ? response.data : null;
        if (status == -1 && data.length == 0) {
            status = 5;
        }
        if (status == -1) {
            complete(-1);
        } else {
            fail(status);
        }
        TNTBLEPeripheral.TNTBLEPeripheralListener l = getPeripheral().getListener();
        if (l == null) {
            return;
        }
        TNTBLEPeripheral p = getPeripheral();
        switch (mMessage.type) {
            case TNTBLEMessage.TNTBLEMessageType.SAVE_UUID:
                l.onUUIDSaved(p, status == -1 && data[0] != 0 ? 5 : status);
                break;
            case TNTBLEMessage.TNTBLEMessageType.MEASURE:
                l.onMeasurementCompleted(p, status == -1 && data[0] != 0 ? 5 : status);
                break;
            case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_MEASUREMENT_COUNT:
                l.onMeasurementCountRetrieved(p, status == -1 ? data[0] & 0xff : 0, status);
                break;
            case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_MEASUREMENT_INFO:
                l.onMeasurementInformationRetrieved(p, status == -1 ? TNTMeasurementInformation.parse(data) : null, status);
                break;
            case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_USER_INFO:
                // data[0] = 1 marks an empty slot
                l.onUserInformationRetrieved(p, mUserId, status == -1 && data[0] == 0 ? TNTUserInformation.parse(data, 1) : null, status);
                break;
            case TNTBLEMessage.TNTBLEMessageType.EXCHANGE_USER_INFO:
                l.onUserInformationSaved(p, mUserId, status == -1 && data[0] != 0 ? 5 : status);
                break;
        }
    }
}
