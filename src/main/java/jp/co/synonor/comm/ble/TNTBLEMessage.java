/*
 * Builds the request frames sent to the device: each static factory pairs a type code with its
 * payload, and toBytes wraps them as a length field, the type field, the payload and one checksum
 * byte. ConnectSequence uses verifyUuid, writeDate and retrieveDeviceInfo in that order and
 * matches each reply by the request's type.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import jp.co.synonor.comm.ble.util.Checks;

final class TNTBLEMessage {
    public static class TNTBLEMessageType {
        public static final int DISCONNECT = 0x0001;
        public static final int SAVE_UUID = 0x0002;
        public static final int VERIFY_UUID = 0x0003;
        public static final int WRITE_DATE = 0x0010;
        public static final int RETRIEVE_DEVICE_INFO = 0x0020;
        public static final int RETRIEVE_USER_INFO = 0x1000;
        public static final int EXCHANGE_USER_INFO = 0x1002;
        public static final int MEASURE = 0x2010;
        public static final int RETRIEVE_MEASUREMENT_COUNT = 0x3000;
        public static final int RETRIEVE_MEASUREMENT_INFO = 0x3010;
    }

    public final int type;
    private byte[] payload;

    private TNTBLEMessage(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public final byte[] toBytes() {
        // Five bytes of framing around the payload; for the one-byte payload of measure() the
        // frame is 6 bytes and the length field holds 4, the count after that field.
        int messageLength = payload.length + 5;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(messageLength);
        int checksum = 0;
        try {
            // The checksum adds whatever writeShort returns for the length and type fields, then
            // each payload byte read as 0 to 255.
            checksum = 0 + BtUtil.writeShort(messageLength - 2, stream);
            checksum += BtUtil.writeShort(type, stream);
        } catch (IOException e) {
            Checks.check(false, "not occurs");
        }
        for (int i = 0; i < payload.length; i++) {
            byte b = payload[i];
            stream.write(b);
            checksum += b & 0xff;
        }
        // trailing byte: low byte of the running checksum, inverted
        stream.write((checksum & 0xff) ^ 0xff);
        // For a running sum of 0x1234 the trailing byte is 0x34 ^ 0xff = 0xCB.
        byte[] result = stream.toByteArray();
        // Asserts the frame is exactly payload length plus five, so the length and type fields
        // must take four bytes together.
        Checks.check(result.length == messageLength, null);
        return result;
    }

    public static TNTBLEMessage verifyUuid(UUID uuid) {
        // The payload is the 36-character text form of the UUID, giving a 41-byte frame.
        return new TNTBLEMessage(TNTBLEMessageType.VERIFY_UUID, uuid.toString().getBytes());
    }

    public static TNTBLEMessage saveUuid(UUID uuid) {
        return new TNTBLEMessage(TNTBLEMessageType.SAVE_UUID, uuid.toString().getBytes());
    }

    public static TNTBLEMessage writeDate(Date date) {
        TNTBLEMessage message;
        try {
            // The size check below requires exactly nine bytes: four literal marker bytes, so the
            // encoded date and time must take five together.
            ByteArrayOutputStream payload = new ByteArrayOutputStream(9);
            payload.write(106);
            payload.write(50);
            BtUtil.writeShort(BtUtil.encodeDate(date), payload);
            payload.write(106);
            payload.write(51);
            BtUtil.writeTime(BtUtil.encodeTime(date), payload);
            byte[] payloadBytes = payload.toByteArray();
            Checks.check(payloadBytes.length == 9, null);
            message = new TNTBLEMessage(TNTBLEMessageType.WRITE_DATE, payloadBytes);
        } catch (IOException e) {
            throw new RuntimeException("not occurs");
        }
        return message;
    }

    public static TNTBLEMessage retrieveDeviceInfo(int deviceType) {
        // Only the low 8 bits are sent, so 0x1FF goes out as 0xFF; userId and index below are cut
        // the same way.
        return new TNTBLEMessage(TNTBLEMessageType.RETRIEVE_DEVICE_INFO, new byte[]{(byte) deviceType});
    }

    public static TNTBLEMessage retrieveUserInfo(int userId) {
        return new TNTBLEMessage(TNTBLEMessageType.RETRIEVE_USER_INFO, new byte[]{(byte) userId});
    }

    public static TNTBLEMessage exchangeUserInfo(int targetUserId, TNTUserInformation userInfo, int mode) {
        return new TNTBLEMessage(TNTBLEMessageType.EXCHANGE_USER_INFO,
                TNTUserInformation.encode(targetUserId, userInfo, mode));
    }

    public static TNTBLEMessage measure() {
        return new TNTBLEMessage(TNTBLEMessageType.MEASURE, new byte[]{0});
    }

    public static TNTBLEMessage disconnect() {
        return new TNTBLEMessage(TNTBLEMessageType.DISCONNECT, new byte[]{0});
    }

    public static TNTBLEMessage retrieveMeasurementCount() {
        return new TNTBLEMessage(TNTBLEMessageType.RETRIEVE_MEASUREMENT_COUNT, new byte[]{0});
    }

    public static TNTBLEMessage retrieveMeasurementInfo(int index) {
        return new TNTBLEMessage(TNTBLEMessageType.RETRIEVE_MEASUREMENT_INFO, new byte[]{(byte) index});
    }
}
