package q;

import java.util.Comparator;

/**
 * Orders suit paths the way EditorPage sorts its suit list (plain string order), so a position
 * in SelectSuitPage's list is the same suit in the editor.
 */
public final class PathComparator implements Comparator<Object> {
    /** index: the caller's tag for this order (6); it is the only order this class has. */
    public PathComparator(int index) {
    }

    @Override
    public int compare(Object first, Object second) {
        return String.valueOf(first).compareTo(String.valueOf(second));
    }
}
