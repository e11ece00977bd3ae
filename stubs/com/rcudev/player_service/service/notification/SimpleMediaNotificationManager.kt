// Stand-in for the player_service library's notification manager (not served).
package com.rcudev.player_service.service.notification

import android.app.NotificationChannel
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper

class SimpleMediaNotificationManager(private val context: Context, private val player: ExoPlayer) {
    fun startNotificationService(service: MediaSessionService, mediaSession: MediaSession) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel("playback", "Playback", NotificationManagerCompat.IMPORTANCE_LOW))
        service.startForeground(1, NotificationCompat.Builder(context, "playback")
            .setContentTitle(player.mediaMetadata.title)
            .setContentText(player.mediaMetadata.artist)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession))
            .build())
    }
}
