package androidx.appcompat.widget;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.pack.CustomApp_fontTextView;

/**
 * The views of page_select_suit (SelectSuitPage), in layout order: root, ad_view_container,
 * bottomads, homehaedTxt, imgPrv, rcList. A project class, not part of AndroidX.
 */
public final class x_2 {
    public final ConstraintLayout a;
    public final FrameLayout b;
    public final ConstraintLayout c;
    public final CustomApp_fontTextView d;
    public final ImageView e;
    public final RecyclerView f;

    public x_2(ConstraintLayout a, FrameLayout b, ConstraintLayout c, CustomApp_fontTextView d, ImageView e, RecyclerView f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
