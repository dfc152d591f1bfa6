/*
 * Supplies a new AudioTrack.Builder to code that builds streaming tracks.
 */
package app;

import android.media.AudioTrack;

public abstract class AudioTrackFactory
{
    static public AudioTrack.Builder newBuilder(){
        return new AudioTrack.Builder();
    }
}
