/*
 * Loads and controls MIDI background music through the Mobile Media API, keeping the current track
 * in the shared static midiPlayer. load() builds players from resource files, playLooped() or
 * resume() starts playback, pause() stops it, and release() closes the player. Playback calls act
 * only when GameScreen2.soundMode is not 1, and status is set to 1 whenever playing is requested.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicState implements GameAssets {

    public static Player midiPlayer;
    public static Player[] midiPlayers;
    public static int status = -1;

    /**
     * Any existing player is released first, so after a failed creation midiPlayer is left null.
     * Type 0 fills every slot of midiPlayers from musicTracksAlt by position. Type 1 pauses
     * GameScreen2's music and makes one player from musicTracks[index1]. Errors are swallowed, and
     * the new player is not started here.
     */
    public final void load(int type, int index1) {
        if (midiPlayer != null) {
            release();
        }
        switch (type) {
            case 0:
                try {
                    // An exception ends the loop, so later slots keep whatever they held before.
                    for (int i = 0; i < midiPlayers.length; i++) {

                        InputStream istream = this.getClass().getResourceAsStream(musicTracksAlt[i]);
                        midiPlayers[i] = Manager.createPlayer(istream, "audio/midi");

                    }
                    break;
                } catch (IOException ioexception1) {
                    break;
                } catch (MediaException ioexception2) {
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1:
                try {
                    GameScreen2.pauseMusic();
                    InputStream istream1 = this.getClass().getResourceAsStream(musicTracks[index1]);
                    midiPlayer = Manager.createPlayer(istream1, "audio/midi");
                } catch (IOException ioexception) {
                    break;
                } catch (MediaException ioexception) {
                    break;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }

                break;
        }

    }

    /**
     * Stopping is skipped when soundMode is 1, but close and nulling always run, so callers must
     * treat midiPlayer as gone afterwards.
     */
    public static void release() {
        if (GameScreen2.soundMode != 1) {
            try {
                midiPlayer.stop();
            } catch (MediaException mediaexception) {
                System.out.println(" TSound.java releaseAll" + mediaexception);
            }
        }
        midiPlayer.close();
        midiPlayer = null;
        System.gc();
        return;
    }

    /**
     * Only id 1 is handled; a loop of -1 repeats without end in the Player API.
     */
    public static void playLooped(int id, int loop) {
        status = 1;
        if (GameScreen2.soundMode != 1) {
            switch (id) {
                case 1:
                    midiPlayer.setLoopCount(loop);
                    try {
                        midiPlayer.start();
                    } catch (MediaException mediaexception) {
                        mediaexception.printStackTrace();
                    }
                    break;
            }
        }
    }

    public static void resume() {
        status = 1;
        if (GameScreen2.soundMode != 1) {
            try {
                midiPlayer.start();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        } else {
            try {
                midiPlayer.stop();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    public static void pause() {
        // The null check lets this run before any track is loaded.
        if (GameScreen2.soundMode != 1 && midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }

    }
}
