/*
 * Sends a tap on a row's checkbox to the adapter's ThumbnailListener.onItemCheck, with the
 * position fixed when that row was bound.
 */
package app.filelist;

import android.view.View;

public class ThumbnailClickListener implements View.OnClickListener {

    public final int position;
    public final ThumbnailAdapter adapter;

    public ThumbnailClickListener(ThumbnailAdapter adapter, int position) {

        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        adapter.listener.onItemCheck(position, v);

    }
}
