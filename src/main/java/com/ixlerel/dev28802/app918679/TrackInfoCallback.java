/*
 * Tag listener that replaces the track-info progress dialog with the track-info dialog once tags
 * arrive. It fills the owner's title and description from the item, and artist, album and year
 * from the tags. It refreshes the fields, marks the info as showing, and updates state before the
 * dialog opens.
 */
package com.ixlerel.dev28802.app918679;

final class TrackInfoCallback implements TrackTagsListener
{

    final Audioplayer_1600108600_c9a3270a8f owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1600108600_c9a3270a8f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags trackInfo)
    {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Audioplayer_1600108600_c9a3270a8f.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1600108600_c9a3270a8f.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1600108600_c9a3270a8f.updateTrackInfoState(owner);
        owner.showDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_TRACK_INFO);
    }
}
