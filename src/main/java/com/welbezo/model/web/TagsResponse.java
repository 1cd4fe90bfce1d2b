package com.welbezo.model.web;

import com.welbezo.model.Tag;

import java.util.List;

/**
 * Reply of GET tags.
 */
public class TagsResponse {

    public List<Tag> tags;
}
