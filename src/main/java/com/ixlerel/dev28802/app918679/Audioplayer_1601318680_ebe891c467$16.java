package com.ixlerel.dev28802.app918679;

/**
 * Listener for the HTML stream info request of one item. It keeps the player and that item so that
 * results can be applied to them.
 */
final class Audioplayer_1601318680_ebe891c467$16 implements HtmlInfoTask.Listener {
    final Audioplayer_1600108600_c9a3270a8f player;
    final AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$16(Audioplayer_1600108600_c9a3270a8f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(StreamStats stats) {
        player.showTrackInfoDialog(item, stats);
    }
    
    @Override
    public void onHtml(String url, int code) {
        // Only these two error codes store the url for later; all other codes are ignored.
        if ((code == HtmlInfoTask.NOT_STATUS_PAGE) || (code == HtmlInfoTask.NOT_FETCHED)) {
            player.lastBadHtml = url;
        }
    }
}
