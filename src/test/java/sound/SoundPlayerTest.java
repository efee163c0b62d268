/*
 * Follows the MediaPlayer that SoundPlayer creates through Robolectric's ShadowMediaPlayer. A
 * 64-byte stream must take the player through STARTED, PAUSED and STOPPED, and a stream whose read
 * throws must make the constructor throw IOException.
 */
package sound;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import com.main.JZlaucher.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

	@Test
	public void playsPausesAndStopsAStream() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		// Every source is given a 1000 ms duration and no preparation delay, so the player can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A one-element array lets the create listener hand out the shadow of the player that
		// SoundPlayer builds.
		final ShadowMediaPlayer[] shadow = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer s) -> shadow[0] = s);
		SoundPlayer sound = new SoundPlayer(new ByteArrayInputStream(new byte[64]), "theme.mid");
		sound.start();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow[0].getState());
		sound.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow[0].getState());
		sound.stop();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadow[0].getState());
	}

	@Test(expected = IOException.class)
	public void aStreamThatCannotBeReadGivesNoPlayer() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		new SoundPlayer(new InputStream() {
			@Override
			public int read() throws IOException {
				// Every read fails, so the constructor fails when it reads the stream.
				throw new IOException("the sound's file is gone");
			}
		}, "theme.mid");
	}
}
