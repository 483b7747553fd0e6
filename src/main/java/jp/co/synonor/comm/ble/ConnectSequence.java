/*
 * Runs the handshake that follows a BLE link: onStart sends a UUID check when an application UUID
 * was given, or a date write otherwise, and each accepted reply in onResponse sends the next
 * request. The chain is VERIFY_UUID, then WRITE_DATE, then RETRIEVE_DEVICE_INFO, each sent through
 * the peripheral's sendMessage. The final reply is parsed and kept for getDeviceInfo before
 * complete(-1); any bad status or refused step ends the sequence with fail.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

import java.util.Date;
import java.util.UUID;

final class ConnectSequence extends TNTBLEMessageSequence {
    private final UUID uuid;
    private TNTDeviceInformation deviceInfo;

    /**
     * uuid may be null, which skips the UUID check and starts with the date write.
     */
    public ConnectSequence(UUID uuid, TNTBLEPeripheral peripheral, TNTBLEMessageSequenceListener listener) {
        super(0, peripheral, listener);
        this.uuid = uuid;
    }

    @Override
    protected final void onStart() {
        Log.d("TNTBLE", "ConnectingSequence start");
        // A sendMessage failure here is not caught, so an IllegalStateException leaves onStart to
        // its caller, while the later steps turn it into fail(6).
        TNTBLEMessage message = this.uuid != null ? TNTBLEMessage.verifyUuid(this.uuid) : TNTBLEMessage.writeDate(new Date());
        getPeripheral().sendMessage(message);
    }

    public final TNTDeviceInformation getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public final void onResponse(TNTBLEMessage request, TNTBLEResponse response, int status) {
        // Only status -1 counts as transport success; any other value falls through to the final
        // fail(status) with that same code.
        if (status == -1) {
            switch (response.deviceStatus) {
                case 0:
                    byte[] responseBytes = response.data;
                    TNTBLEMessage nextRequest;
                    switch (request.type) {
                        case TNTBLEMessage.TNTBLEMessageType.VERIFY_UUID:
                            Log.d("TNTBLE", "received verify UUID response");
                            // The first response byte must be 0 to go on; masking with 255 reads
                            // it as unsigned, and any other value fails with 5. The reply data
                            // needs at least one byte.
                            if ((responseBytes[0] & 255) == 0) {
                                nextRequest = TNTBLEMessage.writeDate(new Date());
                                try {
                                    getPeripheral().sendMessage(nextRequest);
                                    return;
                                } catch (IllegalStateException e) {
                                    fail(6);
                                    return;
                                }
                            }
                            fail(5);
                            return;
                        case TNTBLEMessage.TNTBLEMessageType.WRITE_DATE:
                            Log.d("TNTBLE", "received write date response");
                            if ((responseBytes[0] & 255) == 0) {
                                // The request carries the peripheral's device type, the same type
                                // later used to parse the reply.
                                nextRequest = TNTBLEMessage.retrieveDeviceInfo(getPeripheral().getDeviceType());
                                try {
                                    getPeripheral().sendMessage(nextRequest);
                                    return;
                                } catch (IllegalStateException e) {
                                    fail(6);
                                    return;
                                }
                            }
                            fail(5);
                            return;
                        case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_DEVICE_INFO:
                            Log.d("TNTBLE", "received retrieve device info response");
                            this.deviceInfo = TNTDeviceInformation.parse(getPeripheral().getDeviceType(), responseBytes);
                            Log.d("TNTBLE", "  device: " + this.deviceInfo.getBluetoothAddress());
                            complete(-1);
                            return;
                        default:
                            // Replies to other request types are ignored and the sequence keeps
                            // waiting.
                            return;
                    }
                default:
                    // A nonzero device status is passed on unchanged as the failure code.
                    Log.d("TNTBLE", "illegal device status: " + response.deviceStatus);
                    fail(response.deviceStatus);
                    return;
            }
        }
        Log.d("TNTBLE", "received error: " + status);
        fail(status);
    }
}
