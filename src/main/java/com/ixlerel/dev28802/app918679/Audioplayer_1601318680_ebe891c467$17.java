package com.ixlerel.dev28802.app918679;

final class Audioplayer_1601318680_ebe891c467$17 implements com.ixlerel.dev28802.app918679.TrackTagsListener {
    final com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f player;
    final com.ixlerel.dev28802.app918679.AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$17(com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f player, com.ixlerel.dev28802.app918679.AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onTrackTags(com.ixlerel.dev28802.app918679.TrackTags info) {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        player.removeDialog(3);
        com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.clearTrackInfo(player);
        player.trackInfoTitle = item.title;
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.refreshTrackInfo(player);
        // The flag is set before showDialog, so dialog setup already sees it as showing.
        player.showingTrackInfo = true;
        com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.updateTrackInfoState(player);
        player.showDialog(2);
    }
}
