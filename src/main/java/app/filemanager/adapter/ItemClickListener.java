/*
 * Forwards a tap to the owning adapter's listener as onItemCheck, passing the tapped view and the
 * position fixed when this listener was created.
 */
package app.filemanager.adapter;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

    public final int position;
    public final FileItemAdapter owner;


    public ItemClickListener(FileItemAdapter owner, int position) {
        this.owner = owner;
        this.position = position;


    }

    @Override
    public void onClick(View v) {
        owner.listener.onItemCheck(position, v);
    }
}
