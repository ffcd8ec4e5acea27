package com.ixlerel.dev28802.app918679;

final class Audioplayer_1601318680_ebe891c467$17 implements com.ixlerel.dev28802.app918679.TrackInfoCallback {
    final com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467 player;
    final com.ixlerel.dev28802.app918679.AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$17(com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467 player, com.ixlerel.dev28802.app918679.AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(com.ixlerel.dev28802.app918679.TrackInfo info) {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        player.removeDialog(3);
        com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.access$5300(player);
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
        com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.access$5100(player);
        // The flag is set before showDialog, so dialog setup already sees it as showing.
        player.trackInfoShowing = true;
        com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.access$5500(player);
        player.showDialog(2);
    }
}
