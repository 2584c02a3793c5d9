package com.taltalia.eye.utils;

import java.io.File;
import java.util.Comparator;

import app.play.model.ImageItem;

/**
 * Newest first. Captured files are named from a yyyyMMddHHmmssSSS stamp, so their names sort as
 * their times do.
 */
public class TimeDescComparator implements Comparator<ImageItem> {

    @Override
    public int compare(ImageItem first, ImageItem second) {
        return new File(second.getPath()).getName().compareTo(new File(first.getPath()).getName());
    }
}
