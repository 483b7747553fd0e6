// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTUserInformation: the profile in one user
// slot of the scale (gender 0/1 as the scale counts it, height in cm as text).
package jp.co.synonor.comm.ble;

import java.nio.charset.Charset;
import java.util.Date;

public class TNTUserInformation {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private Date mDate;
    private String mNickname;
    private Date mDateOfBirth;
    private int mGender;
    private String mHeight;

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public Date getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public String getHeight() {
        return mHeight;
    }

    /** Payload of EXCHANGE_USER_INFO: slot, mode, then the fields as text. */
    public static byte[] encode(int targetUserId, TNTUserInformation info, int mode) {
        byte[] text = info.encodeFields();
        byte[] payload = new byte[text.length + 2];
        payload[0] = (byte) targetUserId;
        payload[1] = (byte) mode;
        System.arraycopy(text, 0, payload, 2, text.length);
        return payload;
    }

    byte[] encodeFields() {
        return (time(mDate) + ";" + mNickname + ";" + time(mDateOfBirth) + ";" + mGender + ";" + mHeight).getBytes(UTF8);
    }

    static TNTUserInformation parse(byte[] data, int offset) {
        String[] f = new String(data, offset, data.length - offset, UTF8).split(";", -1);
        TNTUserInformation info = new TNTUserInformation();
        info.mDate = date(f[0]);
        info.mNickname = "null".equals(f[1]) ? null : f[1];
        info.mDateOfBirth = date(f[2]);
        info.mGender = Integer.parseInt(f[3]);
        info.mHeight = "null".equals(f[4]) ? null : f[4];
        return info;
    }

    private static String time(Date d) {
        return d == null ? "" : Long.toString(d.getTime());
    }

    private static Date date(String s) {
        return s.length() == 0 ? null : new Date(Long.parseLong(s));
    }
}
