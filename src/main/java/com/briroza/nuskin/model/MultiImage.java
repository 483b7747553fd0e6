package com.briroza.nuskin.model;

import java.util.List;

/**
 * Result of uploading several pictures: the paths that failed.
 */
public class MultiImage {
    public List<String> fail;

    public boolean allSuccess() {
        return fail == null || fail.isEmpty();
    }
}
