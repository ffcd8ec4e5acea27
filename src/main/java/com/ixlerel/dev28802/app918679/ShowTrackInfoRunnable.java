/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog, filled only with
 * the item's title and description. It clears and resets the owner's track-info state first, then
 * blanks the artist, album, year and shoutcast fields before refreshing and showing.
 */
package com.ixlerel.dev28802.app918679;

final class ShowTrackInfoRunnable implements Runnable
{

    final Audioplayer_1600108600_c9a3270a8f owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1600108600_c9a3270a8f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_GET_TRACK_INFO);
        Audioplayer_1600108600_c9a3270a8f.clearTrackInfo(owner);
        Audioplayer_1600108600_c9a3270a8f.updateTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // This path fills only title and description, so these four fields are set to empty
        // strings.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1600108600_c9a3270a8f.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1600108600_c9a3270a8f.DIALOG_TRACK_INFO);
    }
}
