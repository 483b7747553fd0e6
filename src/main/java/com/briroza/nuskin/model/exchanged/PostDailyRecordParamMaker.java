package com.briroza.nuskin.model.exchanged;

import java.util.List;

/**
 * Body for posting a journal: pics are the uploaded file names, range 0 public, 1 only me,
 * 2 the groups in groupIds.
 */
public class PostDailyRecordParamMaker {
    public String content;
    public List<String> pics;
    public int range;
    public List<String> groupIds;
}
