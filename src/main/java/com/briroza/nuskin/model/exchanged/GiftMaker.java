/*
 * Holds a page of gifts with the total record count; getList never returns null and gives a new
 * empty list instead.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Gift;

import java.util.ArrayList;
import java.util.List;

public class GiftMaker {
    /**
     * 发现列表
     */
    public List<Gift> list;
    /**
     * 总记录数
     */
    public int count;

    public List<Gift> getList() {
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }
}
