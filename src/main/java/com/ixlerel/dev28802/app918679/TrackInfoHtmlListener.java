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
    public final void onHtml(String html, int contentType)
    {
        // Only content types -3 and -1 store the HTML in lastBadHtml. Any other type leaves the
        // previous value in place.
        if (contentType == -3 || contentType == -1)
            owner.lastBadHtml = html;
    }
}
