/*
 * Enumerates eight playback events as opposing pairs: start/end, pause/resume, mute/unmute,
 * fullscreen enter/exit.
 */
package com.amazon.mediatailorsdk

enum class PlaybackEvent {
    START, END, PAUSE, RESUME, MUTE, UNMUTE, FULLSCREEN, EXIT_FULLSCREEN
}
