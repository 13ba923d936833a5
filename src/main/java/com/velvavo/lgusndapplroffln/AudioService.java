package com.velvavo.lgusndapplroffln;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a playlist with MediaPlayer. The screens bind to it (ServiceBinder) to
 * read its state and hand it their playlist, and send it the actions of getPlayAction() and the
 * like with startService. Assets are played from the playlist folder, remote files from the cache
 * when AudioCacheService has downloaded them and otherwise by URL, like live streams. At the end of
 * a track the playlist moves on by its shuffle and repeat modes. Changes are broadcast to the
 * screens' AudioServiceReceiver.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    // State of the player, broadcast by name in EXTRA_STATE
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_PLAY = "com.velvavo.lgusndapplroffln.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvavo.lgusndapplroffln.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvavo.lgusndapplroffln.audio.action.STOP";
    private static final String ACTION_NEXT = "com.velvavo.lgusndapplroffln.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.velvavo.lgusndapplroffln.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX";
    static final String EXTRA_FROM_URI = "com.velvavo.lgusndapplroffln.extra.FROM_URI";
    private static final String EXTRA_PLAYER_TYPE = "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.velvavo.lgusndapplroffln.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.velvavo.lgusndapplroffln.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.broadcast.ERROR";

    // Track a play action starts at when it names none and the playlist has no current track.
    // The screens set it to 0 whenever they hand the service a playlist.
    public int startIndex;

    private final ServiceBinder binder = new ServiceBinder(this);

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set only when the current track plays by URL; isStreaming also checks the state.
     */
    private boolean streaming;
    // Resume by itself when audio focus comes back after a short loss
    private boolean autoPlay;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_FROM_URI));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns null when the modes leave no next track, and then nothing changes.
            if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.MANUAL) != null)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && (playlist.previous() != null)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system doesn't restart this service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist newPlaylist) {
        // Doesn't stop the current track or carry the playback state over; currentItem stays until
        // the next playTrack.
        playlist = newPlaylist;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    // A play request is under way or playing
    public boolean isPlaying() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Preparing);
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the player holds a prepared track, so its position and duration can be read
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    // True while the current track plays from the network rather than an asset or a cached file
    public boolean isStreaming() {
        return streaming && (state != PlaybackState.Stopped);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The title of the current track, or its uri when it has none; empty without a track
    public String getNowPlayingText() {
        String text = "";
        if (currentItem != null) {
            if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
                text = currentItem.title;
            } else if (currentItem.uri != null) {
                text = currentItem.uri;
            }
        }
        return text;
    }

    // Position in milliseconds, or -1 without a prepared track
    public int getPosition() {
        // player is non-null whenever the state is Playing or Paused, because stop releases it and
        // sets Stopped together.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    // Duration in milliseconds, or -1 without a prepared track
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Broadcasts the requested position, not where the player actually lands.
            broadcastPosition(position);
        }
    }

    // Resumes the paused track when the request is for it, otherwise starts the requested track
    private void play(final int trackIndex, final String uri) {
        if (playlist == null) {
            return;
        }
        int index = trackIndex;
        // The first playlist entry with this uri wins; a uri not in the playlist is ignored.
        if (uri != null) {
            // A track the cache service has just downloaded
            index = -1;
            for (int i = 0; i < playlist.size(); i++) {
                if (uri.equals(playlist.getUri(i))) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
        }
        if (index == -1) {
            // A valid current track comes first, then startIndex.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // A matching index alone isn't enough, because a new playlist may hold a different track
        // at that index, so the items are compared too.
        if ((state == PlaybackState.Paused) && (index == playlist.getCurrentIndex())
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the index moves.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        // Sent before preparing, so the screens show the new track even if it then fails.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // A folder "rock" and uri "a.mp3" give the asset path "rock/a.mp3".
                final String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The caller owns the descriptor and may close it once setDataSource returns.
                descriptor.close();
            } else {
                final File cached = AudioCacheService.getCacheFile(this, item.uri);
                // Live streams always play by URL. Other remote tracks use the cache file whenever
                // it exists, whatever their cache record says, since only complete downloads are
                // renamed into place.
                if (!item.type.isLive() && cached.exists()) {
                    player.setDataSource(cached.getPath());
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Set before prepareAsync, so isPlaying is already true while the track prepares.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that is missing or can't be opened is broadcast as an error with the
            // track's text, and playback stops.
            fail();
        }
    }

    private void pause() {
        // Only acts while Playing. During Preparing this does nothing, and onPrepared still starts
        // the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Without audio focus, the track stays paused.
        if ((state == PlaybackState.Paused) && requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Cleared so a later focus gain doesn't start playback again.
        autoPlay = false;
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // Broadcasts only on a real change, and also resets the reported position to 0.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (requestFocus()) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            broadcastPosition(0);
        } else {
            // Prepared but without audio focus, the track stays Paused so a play request can
            // resume it.
            setState(PlaybackState.Paused);
        }
    }

    // At the end of a track the playlist moves on by its modes; with nothing after it, playback stops
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.COMPLETED) != null)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            // Also reached when there is no playlist.
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and move on to the next track.
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Resumes only if a short loss, or setAutoPlay(true), set autoPlay; a lasting loss clears
        // it.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoPlay) {
                autoPlay = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoPlay = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            // A short loss: pause and come back when focus returns
            pause();
            autoPlay = true;
        }
    }

    private boolean requestFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // The current track can't be played: say so and stop
    private void fail() {
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_service_error_playing, getNowPlayingText())));
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The playlist keeps the state too, for the screens' list indicators
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastPosition(final int position) {
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private Intent newBroadcast(final String action) {
        // setPackage keeps these broadcasts within this app.
        return new Intent(action).setPackage(getPackageName());
    }
}
