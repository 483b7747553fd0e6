package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.Privacy;

import java.util.List;

/**
 * Body of the friend requests: state 1 accepts (or applies), 2 rejects; groupIds are joined by
 * commas; lstPrivacyVO is what I let the friend see.
 */
public class FriendParamMaker {
    public String friendUserId;
    public int state;
    public String groupIds;
    public List<Privacy> lstPrivacyVO;
}
