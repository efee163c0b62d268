/*
 * Plays an audio stream with MediaPlayer. The constructor copies the stream to a temporary file in
 * the app cache, hands the player that file's descriptor and prepares it synchronously, so start,
 * pause and stop can be called right away. Playback state then follows MediaPlayer's own state
 * rules.
 */
package sound;

import android.media.MediaPlayer;

import app.core.App;
import app.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener, Lifecycle {

    /**
     * The counter gives each temporary file a distinct prefix, starting at "100", which meets
     * createTempFile's three-character minimum.
     */
    private static int nextId = 100;

    private File tempFile;
    private MediaPlayer player;
    private Vector completionListeners = new Vector();

    protected SoundPlayer() {
    }

    public SoundPlayer(InputStream stream, String name) throws IOException {
        this();

        try {
            // the stream is copied to a temporary file so that MediaPlayer can read it
            this.tempFile = File.createTempFile(Integer.toString(nextId++), name.substring(name.length() - 3, name.length()), App.activity.getCacheDir());
            FileOutputStream outputStream = new FileOutputStream(this.tempFile);
            byte[] buf = new byte[1024 * 32];
            int read;

            do {
                // The copy ends when read returns -1 at end of stream, or when a read returns 0.
                read = stream.read(buf);
                if (read > 0) {
                    outputStream.write(buf, 0, read);
                }
            } while (read > 0);

            outputStream.close();
            // On exit it goes if it is still there; it goes at once when the player has it.
            this.tempFile.deleteOnExit();
            this.player = new MediaPlayer();
            FileInputStream input = new FileInputStream(this.tempFile);
            // The descriptor is handed over before the stream is closed.
            this.player.setDataSource(input.getFD());
            input.close();
            this.tempFile.delete();
            // prepare blocks until the player is ready, and it throws IOException if the data
            // cannot be played.
            this.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final void disableLooping() {
        this.player.setLooping(false);
    }

    @Override
    public final void start() {
        this.player.start();
    }

    @Override
    public final void pause() {
        this.player.pause();
    }

    @Override
    public final void stop() {
        // Per MediaPlayer's state rules, a stopped player must be prepared again before start
        // works.
        this.player.stop();
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        for (int i = 0; i < completionListeners.size(); ++i) {
            completionListeners.get(i);
        }
    }
}
