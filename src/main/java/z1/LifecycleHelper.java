package z1;

import androidx.activity.OnBackPressedCallback;

import com.mitero.armyman.page.SelectSuitPage;

/** Back handling for SelectSuitPage: back closes the page. */
public final class LifecycleHelper extends OnBackPressedCallback {
    private final SelectSuitPage page;

    /** index: the caller's tag (8); closing the page is its only action. */
    public LifecycleHelper(SelectSuitPage page, boolean enabled, int index) {
        super(enabled);
        this.page = page;
    }

    @Override
    public void handleOnBackPressed() {
        page.finish();
    }
}
