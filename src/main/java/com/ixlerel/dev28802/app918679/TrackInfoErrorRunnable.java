/*
 * Runnable for a failed track-info lookup: it removes the progress dialog and shows a long toast
 * saying track info could not be fetched.
 */
package com.ixlerel.dev28802.app918679;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audioplayer_1600108600_c9a3270a8f owner;

    TrackInfoErrorRunnable(Audioplayer_1600108600_c9a3270a8f owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
