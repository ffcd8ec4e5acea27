package com.ixlerel.dev28802.app918679;

/**
 * Listener for the HTML stream info request of one item. It keeps the player and that item so that
 * results can be applied to them.
 */
final class Audioplayer_1601318680_ebe891c467$16 implements com.ixlerel.dev28802.app918679.HtmlInfoTask.Listener {
    final com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f player;
    final com.ixlerel.dev28802.app918679.AudioItem item;
    
    Audioplayer_1601318680_ebe891c467$16(com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f player, com.ixlerel.dev28802.app918679.AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(com.ixlerel.dev28802.app918679.StreamStats stats) {
        player.showTrackInfoDialog(item, stats);
    }
    
    @Override
    public void onHtml(String s, int i) {
        // Only error codes -3 and -1 store the message for later; all other codes are ignored.
        if ((i == -3) || (i == -1)) {
            player.lastBadHtml = s;
        }
    }
}
