package com.ixlerel.dev28802.app918679;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audioplayer_1601318680_ebe891c467$19 implements Runnable {
    final Audioplayer_1600108600_c9a3270a8f player;
    
    Audioplayer_1601318680_ebe891c467$19(Audioplayer_1600108600_c9a3270a8f player) {
        this.player = player;
    }
    
    @Override
    public void run() {
        player.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
