/*
 * Holds the user's sport parameter list and step summary; both getters replace a null field with a
 * new empty object, so screens can read them without null checks.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.MineSport;
import com.briroza.nuskin.model.Sport;

import java.util.ArrayList;
import java.util.List;

public class MineSportInfoMaker {
    public List<Sport> list;//运动参数
    public MineSport step;//步数摘要

    public List<Sport> getList() {
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    public MineSport getStep(){
        if (step == null){
            return new MineSport();
        }
        return step;
    }
}
