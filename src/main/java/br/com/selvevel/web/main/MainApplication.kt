/*
 * Holds an app-wide playing flag in the companion object that only setPlaying can change from
 * outside.
 */
package br.com.selvevel.web.main

import android.app.Application

class MainApplication : Application() {
    companion object {
        var playing = false
            private set

        fun setPlaying(playing: Boolean) { this.playing = playing }
    }
}
