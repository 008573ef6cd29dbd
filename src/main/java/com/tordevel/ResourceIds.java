package com.tordevel;

/**
 * These are copies of the generated drawable ids, read once when the class loads.
 */
public final class ResourceIds {
    public final static int firstResId = R.drawable.progress_bar_view_gradient1;
    public final static int secondResId = R.drawable.progress_bar_view_gradient2;
    public final static int thirdResId = R.drawable.progress_bar_view_gradient3;
    public final static int fourthResId = R.drawable.progress_bar_view_gradient4;
}
