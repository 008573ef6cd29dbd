/*
 * Gives four gradient drawable resource ids names for the background and fill of the progress and
 * amplitude bars.
 */
package com.tordevel;

public final class ResourceIds {
    public final static int progressBackgroundDrawable = R.drawable.progress_bar_view_gradient1;
    public final static int progressDrawable = R.drawable.progress_bar_view_gradient2;
    public final static int amplitudeBackgroundDrawable = R.drawable.progress_bar_view_gradient3;
    public final static int amplitudeDrawable = R.drawable.progress_bar_view_gradient4;
}
