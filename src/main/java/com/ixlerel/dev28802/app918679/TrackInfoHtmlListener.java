package com.ixlerel.dev28802.app918679;

final class TrackInfoHtmlListener implements HtmlInfoTask.Listener
{

    final Audioplayer_1600108600_c9a3270a8f owner;
    final AudioItem item;

    TrackInfoHtmlListener(Audioplayer_1600108600_c9a3270a8f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamStats trackInfo)
    {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onHtml(String url, int code)
    {
        // Only these two codes store the url in lastBadHtml. Any other code leaves the previous
        // value in place.
        if (code == HtmlInfoTask.NOT_STATUS_PAGE || code == HtmlInfoTask.NOT_FETCHED)
            owner.lastBadHtml = url;
    }
}
