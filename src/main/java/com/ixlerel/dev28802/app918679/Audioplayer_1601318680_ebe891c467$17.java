/*
 * Handles the track-tags result. It closes the progress dialog, fills the player's track info
 * fields from the tags, leaving them blank when no tags came back, and then shows the track info
 * dialog.
 */
package com.ixlerel.dev28802.app918679;

final class Audioplayer_1601318680_ebe891c467$17 implements TrackTagsListener {
    final Audioplayer_1600108600_c9a3270a8f player;
    final AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$17(Audioplayer_1600108600_c9a3270a8f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onTrackTags(TrackTags info) {
        // The progress dialog closes before the info fields are filled and the info dialog shows.
        player.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Audioplayer_1600108600_c9a3270a8f.clearTrackInfo(player);
        player.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings, not null.
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // No Shoutcast data comes through this path, so the field is always blank.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1600108600_c9a3270a8f.refreshTrackInfo(player);
        player.showingTrackInfo = true;
        Audioplayer_1600108600_c9a3270a8f.updateTrackInfoState(player);
        player.showDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_TRACK_INFO);
    }
}
