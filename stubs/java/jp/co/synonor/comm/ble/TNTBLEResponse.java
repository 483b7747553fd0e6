// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTBLEResponse: one reply frame from the
// scale (2-byte length, 2-byte type, status byte, data, checksum byte).
package jp.co.synonor.comm.ble;

final class TNTBLEResponse {
    final int type;
    final int deviceStatus;
    final byte[] data;

    TNTBLEResponse(int type, int deviceStatus, byte[] data) {
        this.type = type;
        this.deviceStatus = deviceStatus;
        this.data = data;
    }

    /** Null for a frame that is too short or whose length field does not match. */
    static TNTBLEResponse parse(byte[] frame) {
        if (frame == null || frame.length < 6 || ((frame[0] & 0xff) << 8 | (frame[1] & 0xff)) != frame.length - 2) {
            return null;
        }
        byte[] data = new byte[frame.length - 6];
        System.arraycopy(frame, 5, data, 0, data.length);
        return new TNTBLEResponse((frame[2] & 0xff) << 8 | (frame[3] & 0xff), frame[4] & 0xff, data);
    }

    byte[] toBytes() {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) ((frame.length - 2) >> 8);
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) (type >> 8);
        frame[3] = (byte) type;
        frame[4] = (byte) deviceStatus;
        System.arraycopy(data, 0, frame, 5, data.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) ((sum & 0xff) ^ 0xff);
        return frame;
    }
}
