package com.briroza.nuskin.model;

import java.util.List;

/**
 * One page of comments.
 */
public class CommentMaker {
    public List<Comment> list;
    public boolean lastPage;
}
