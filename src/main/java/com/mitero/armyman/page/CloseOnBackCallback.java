/*
 * A back press finishes the given SelectSuitPage while this callback is enabled; while it is
 * disabled, back goes to the next handler.
 */
package com.mitero.armyman.page;

import androidx.activity.OnBackPressedCallback;

/** Back handling for SelectSuitPage: back closes the page. */
public final class CloseOnBackCallback extends OnBackPressedCallback {
    private final SelectSuitPage page;

    public CloseOnBackCallback(SelectSuitPage page, boolean enabled) {
        super(enabled);
        this.page = page;
    }

    @Override
    public void handleOnBackPressed() {
        page.finish();
    }
}
