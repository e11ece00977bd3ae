/*
 * A media session service that plays one stream described by the extras of each start command.
 * onCreate builds a default player. Each start command swaps in a new player through initPlayer,
 * wraps it in a fresh session and hands both to SimpleMediaNotificationManager to post the
 * notification. onDestroy releases the player and session. The playing flag in MainApplication is
 * set on start and cleared on destroy.
 */
package br.com.selvevel.web.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.DefaultHlsDataSourceFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.rcudev.player_service.service.notification.SimpleMediaNotificationManager

class PlaybackService : MediaSessionService(), MediaSession.Callback {
    private var notificationManager: SimpleMediaNotificationManager? = null
    private var mediaSession: MediaSession? = null
    /**
     * onCreate assigns this before any start command arrives, so the first release() in initPlayer
     * always has a player to release.
     */
    private lateinit var player : ExoPlayer

    override fun onCreate() {

        player = ExoPlayer.Builder(this).build()

        super.onCreate()
    }

    private fun initPlayer(extras: Bundle?) {
        // With null extras nothing runs, so the current player is kept and the new session wraps
        // it without setting a new media item.
        extras?.let {
        player.release()
        val streamUrl = it.getString("stream_url")
        // Any URL containing "m3u8", for example ".../live.m3u8?t=1", gets an HLS media source
        // factory. Other URLs use the builder's default factory.
        if(streamUrl!!.contains("m3u8")){
            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(HlsMediaSource.Factory(DefaultHlsDataSourceFactory(DefaultHttpDataSource.Factory())))
                .build()
        }else{
            player = ExoPlayer.Builder(this)
                .build()
        }

        val mediaItem = MediaItem.Builder()
            .setUri(it.getString("stream_url"))
            .setMediaMetadata(MediaMetadata.Builder()
                .setArtist(it.getString("artist_name"))
                .setArtworkUri(Uri.parse(it.getString("artwork_url")))
                .setTitle(it.getString("music_name"))
                    .build())
            .build()

        // The media item must be set before prepare(), or prepare() has nothing to load.
        player.apply {
            setMediaItem(mediaItem)
            prepare()
            play()
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                }
            },
            )
        }
       }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command releases the earlier session, and initPlayer the player it replaces,
        // so only one session and player is held at a time.
        mediaSession?.run {
            release()
            mediaSession = null
        }

        initPlayer(intent?.extras)
        // The session is built after initPlayer so that it wraps the newly created player, not the
        // released one.
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(this)
            .build()
        notificationManager = SimpleMediaNotificationManager(this, player)

        notificationManager!!.startNotificationService(this, mediaSession!!)

        MainApplication.setPlaying(true)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released only when a session exists. Inside run, release() then refers
            // to the session.
            player.release()
            release()
            mediaSession = null
        }
        MainApplication.setPlaying(false)
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession
}
