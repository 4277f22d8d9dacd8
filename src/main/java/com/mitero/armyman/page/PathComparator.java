package com.mitero.armyman.page;

import java.util.Comparator;

/**
 * Orders suit paths the way EditorPage sorts its suit list (plain string order), so a position
 * in SelectSuitPage's list is the same suit in the editor.
 */
public final class PathComparator implements Comparator<Object> {
    @Override
    public int compare(Object first, Object second) {
        return String.valueOf(first).compareTo(String.valueOf(second));
    }
}
