/*
 * Shows the track info dialog using only the item's title and description; artist, album, year and
 * Shoutcast are left blank.
 */
package com.ixlerel.dev28802.app918679;

final class Audioplayer_1601318680_ebe891c467$18 implements Runnable {
    final Audioplayer_1600108600_c9a3270a8f player;
    final AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$18(Audioplayer_1600108600_c9a3270a8f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void run() {
        // The same steps as the loaded callback, except that updateTrackInfoState runs before the
        // fields are filled here.
        player.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Audioplayer_1600108600_c9a3270a8f.clearTrackInfo(player);
        Audioplayer_1600108600_c9a3270a8f.updateTrackInfoState(player);
        // Only the title and description come from the item; the other fields are set to empty
        // strings, not left null.
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1600108600_c9a3270a8f.refreshTrackInfo(player);
        // Here the flag is set after updateTrackInfoState has already run, so that call sees the
        // value from before this dialog.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_TRACK_INFO);
    }
}
