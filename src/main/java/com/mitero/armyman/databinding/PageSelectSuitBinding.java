/*
 * Holds the page's views as final fields, one per view, each set once by the constructor; nothing
 * here inflates or finds views, so the caller must pass views it already has.
 */
package com.mitero.armyman.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.pack.CustomApp_fontTextView;

/**
 * The views of page_select_suit (SelectSuitPage), in layout order: root, ad_view_container,
 * bottomads, homehaedTxt, imgPrv, rcList.
 */
public final class PageSelectSuitBinding {
    public final ConstraintLayout root;
    public final FrameLayout adViewContainer;
    public final ConstraintLayout bottomads;
    public final CustomApp_fontTextView homehaedTxt;
    public final ImageView imgPrv;
    public final RecyclerView rcList;

    /**
     * Arguments follow the field order; swapping two views of the same type would still compile
     * but bind the wrong view.
     */
    public PageSelectSuitBinding(ConstraintLayout root, FrameLayout adViewContainer, ConstraintLayout bottomads, CustomApp_fontTextView homehaedTxt, ImageView imgPrv, RecyclerView rcList) {
        this.root = root;
        this.adViewContainer = adViewContainer;
        this.bottomads = bottomads;
        this.homehaedTxt = homehaedTxt;
        this.imgPrv = imgPrv;
        this.rcList = rcList;
    }
}
