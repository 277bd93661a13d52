/*
 * Stand-in for ExoPlayer's MediaSessionConnector (extension-mediasession, not served at 2.14):
 * it only keeps the session and the player; media buttons and session state are not wired.
 * Called members only.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {

    private final MediaSessionCompat mMediaSession;
    private Player mPlayer;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }

    /**
     * Null detaches the player.
     */
    public void setPlayer(Player player) {
        mPlayer = player;
    }
}
