// Stand-in for Android's media player as the app's sounds use it: a sound that does not loop ends after its
// short length (Host gives every source a day, for the looping music), and isPlaying() reads the current state
// from any thread, as Android's native call does (the app waits for a sound on a worker thread).
package standin.device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.invoke.VarHandle;

/** Robolectric's media player shadow, with short sound effects and a fresh isPlaying(). */
@Implements(MediaPlayer.class)
public class ShadowSounds extends ShadowMediaPlayer {

	/** The placeholder sounds last 0.1 s. */
	private static final MediaInfo SOUND = new MediaInfo(100, 0);

	@Override
	public MediaInfo getMediaInfo() {
		return isLooping() || super.getMediaInfo() == null ? super.getMediaInfo() : SOUND;
	}

	@Override
	@Implementation
	protected boolean isPlaying() {
		VarHandle.acquireFence();
		return super.isPlaying();
	}
}
