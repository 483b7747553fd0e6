/*
 * Holds one region record, and in Key the region ids, phone-prefix groups and storage key names
 * used with it. getId falls back to the mainland id when the record has none. equals and hashCode
 * both use the raw id field, so they stay consistent with each other for hash-based lookups.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

/**
 * Desc:   地区数据
 */
public class Area {
    public String id;
    public String name;
    public String code;
    public String url;
    public String tsz_url;
    public String  url_en ;
    public String reduce_fat_url;

    public String getCode() {
        return code;
    }

    /**
     * Returns "1" (String.valueOf(MAINLAND)) when id is null or empty, so callers always get a
     * usable id; the field itself is left unchanged.
     */
    public String getId() {
        if (TextUtils.isEmpty(id)) {
            return String.valueOf(Key.MAINLAND);
        }
        return id;
    }

    /**
     * Compares only the raw id with TextUtils.equals, so two records with null ids are equal, but
     * a null id and "1" are not, even though getId returns "1" for both.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Area)) {
            return false;
        }
        return TextUtils.equals(((Area) o).id, id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals treating two null ids as equal.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Area{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", url='" + url + '\'' +
                ", tsz_url='" + tsz_url + '\'' +
                '}';
    }

    public static final class Key {
        /**
         * 国际电话区号
         */
        public static final String[] PHONE_CODE_ZH = new String[]{"86"};
        public static final String[] PHONE_CODE_TW = new String[]{"886"};
        /**
         * Hong Kong and Macao share the same two prefixes, only in opposite order.
         */
        public static final String[] PHONE_CODE_HK = new String[]{"852", "853"};
        public static final String[] PHONE_CODE_MO = new String[]{"853", "852"};

        /**
         * 未知
         */
        public static final int UNKNOWN = 0x00;
        /**
         * 地区id,中国大陆
         */
        public static final int MAINLAND = 0x1;
        /**
         * 地区id,香港
         */
        public static final int HONGKONG = 0x2;

        /**
         * 地区id,台湾
         */
        public static final int TAIWAN = 0x3;
        /**
         * 地区id,澳门
         */
        public static final int MACAO = 0x4;

        /**
         * 地区id,英文
         */
        public static final int ENGLISH = 0x5;
        /**
         * 地区数据
         */
        public static final String KEY_AREA = "key_area";
        /**
         * 地区id
         */
        public static final String ARER_ID = "areaId";



        /**
         * 地区数据
         */
        public static final String KEY_ALL_AREA = "key_all_area";
    }
}
