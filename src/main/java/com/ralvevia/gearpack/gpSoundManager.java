/*
 * Plays short effects through a SoundPool and background music through one MediaPlayer. Effects
 * are cached by file path: the first request loads the sample and plays it once loading completes,
 * and later requests replay the cached sample id. Music needs createMediaPlayer before playMusic,
 * pauseMusic, resumeMusic or setLoopMusic do anything. unloadMusic releases the player so another
 * file can be created, and onDestroy releases both.
 */
package com.ralvevia.gearpack;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class gpSoundManager {
    public static final String TAG = "gpSoundManager";

    private Context _context = null;

    private SoundPool _soundPool = null;
    private HashMap<String, Integer> _soundsMap;
    /**
     * Caps how many effect streams the pool plays at once.
     */
    private static final int MAX_STREAMS = 10;

    private MediaPlayer _mediaPlayer;
    private static final float DEFAULT_MUSIC_VOLUME = 1.0f;
    private float _currentVolume = DEFAULT_MUSIC_VOLUME;

    public gpSoundManager(Context context){
        _context = context;

        _soundsMap = new HashMap<String, Integer>();

        createSoundPool();
    }

    public SoundPool getSoundPool(){
        return _soundPool;
    }

    public MediaPlayer getMediaPlayer(){
        return _mediaPlayer;
    }

    public float getCurrentVolume(){
        return _currentVolume;
    }

    /**
     * Only stores the value; music changes only when setVolume is called afterwards.
     */
    public void setCurrentVolume(float volume){
        _currentVolume = volume;
    }

    /**
     * Applies _currentVolume to both channels; does nothing before createMediaPlayer.
     */
    public void setVolume(){
        if (_mediaPlayer != null){
            _mediaPlayer.setVolume(_currentVolume, _currentVolume);
        }
    }

    public void playSounds(String filename, final float volume){
        Log.d(gpSoundManager.TAG, "### playSounds: " + filename);

        if (_soundsMap.containsKey(filename)) {
            final int soundId = _soundsMap.get(filename);
            if (_soundPool != null) {
                // Arguments: the same volume on both channels, priority 0, no repeat, normal rate.
                _soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
            }
        }
        else{
            if (_soundPool != null) {
                // The id is cached before loading finishes, so the next call for this path takes
                // the branch above.
                final int soundId = _soundPool.load(filename, 1);
                _soundsMap.put(filename, soundId);

                // One listener serves the whole pool, so each new load replaces it; it plays the
                // sample that finished loading, if it loaded, at the latest volume.
                _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Status 0 means the sample loaded.
                        if (status == 0) {
                            soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
                        }
                    }
                });
            }
        }
    }

    // @todo (Android): to determine if we need to free up the sound pool, the hashmap, etc before recreating?
    public void createSoundPool() {
        Log.d(gpSoundManager.TAG, "### createSoundPool");

        // Before Lollipop the stream-type constructor is the only option; newer levels use
        // AudioAttributes with the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            _soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }
        else{
            // @note (Android): CONTENT_TYPE_SONIFICATION is also available
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            _soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(MAX_STREAMS)
                    .build();
        }
    }

    public void createMediaPlayer(final String filename, final float volume) {
        Log.d(gpSoundManager.TAG, "### createMediaPlayer");

        try {
            // An existing player is kept as is, so a different filename is ignored until
            // unloadMusic clears it.
            if (_mediaPlayer == null) {
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setDataSource(filename);
                _mediaPlayer.setVolume(volume, volume);
                // prepare runs synchronously and blocks the calling thread until the file is
                // ready.
                _mediaPlayer.prepare();
            }
        } catch (IOException io) {
            io.printStackTrace();
            // A player that could not be prepared is let go, so a later create tries again.
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    public void setLoopMusic(boolean looping){
        if (_mediaPlayer != null) {
            _mediaPlayer.setLooping(looping);
        }
    }

    public void playMusic(){
        Log.d(gpSoundManager.TAG, "### playMusic");

        if (_mediaPlayer != null) {
            _mediaPlayer.start();
        }
    }

    public void stopMusic() {
        Log.d(gpSoundManager.TAG, "### stopMusic");

        if (_mediaPlayer != null) {
            // A stopped MediaPlayer must be prepared again before start; unloadMusic followed by
            // createMediaPlayer does that.
            _mediaPlayer.stop();
        }
    }

    public void pauseMusic(){
        Log.d("FRED","### pauseMusic");

        if (_mediaPlayer != null) {
            Log.d("FRED","### pauseMusic: _mediaPlayer is Available");
            // Pausing keeps the position, and resumeMusic's start continues from it.
            _mediaPlayer.pause();
        }
        else{
            Log.d("FRED","### pauseMusic: _mediaPlayer NULL");
        }
    }

    public void resumeMusic(){

        Log.d(gpSoundManager.TAG, "### resumeMusic");
        Log.d("FRED","Resume??");
        if (_mediaPlayer != null) {
            Log.d("FRED","--> YES");
            _mediaPlayer.start();
        }
        else{
            Log.d("FRED","--> NO");
        }
    }

    public void onDestroy() {
        Log.d(gpSoundManager.TAG, "### onDestroy");

        unloadSounds();
        unloadMusic();
    }

    public void unloadMusic() {
        Log.d(gpSoundManager.TAG, "### unloadMusic");

        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            // Nulling lets a later createMediaPlayer build a fresh player.
            _mediaPlayer = null;
        }
    }

    public void unloadSounds() {
        Log.d(gpSoundManager.TAG, "### unloadSounds");

        if (_soundPool != null) {
            _soundPool.release();
            // Nulling the pool makes playSounds a no-op until createSoundPool runs; clearing the
            // map drops ids that would mean nothing to a new pool.
            _soundPool = null;
            _soundsMap.clear();
        }
    }
}
