/*
 * Plays one raw audio resource at a time and fades its volume with a Handler loop that calls
 * update() every 50 ms while playback or a fade is pending. Volume is kept on a 0 to 100 scale:
 * start, stop and the fading variants only set a target volume and flags, and each tick moves the
 * current volume one step toward the target and applies it, or 0 when muted. A pending stop takes
 * effect once the target is reached; the player then loads and starts the queued track, or
 * releases itself, which ends the loop.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;

public class BGM extends MediaPlayer{
	
	private Context con;
	
	private int currentMusic;
	private int nextMusic;
	
	private RefreshHandler mRedrawHandler = null;
	private final int loopSleep = 50;
	private final int loopCountMax = 1000;
	/**
	 * Counts milliseconds of ticks since the last ringer check; starting at the maximum makes the
	 * very first tick check the ringer mode at once.
	 */
	private int loopCounter = loopCountMax;
	/**
	 * Volumes use the 0 to MEDIA_PLAYER_MAX_VOLUME scale: current moves toward target by the step
	 * per tick, and real is what was last sent to the player.
	 */
	private int mediaPlayerCurrentVolume;
	private int mediaPlayerTargetVolume;
	private int mediaPlayerRealVolume;
	private int mediaPlayerVolumeStep;
	/**
	 * Set by stop() and read by update(), which stops playback only once the fade reaches its
	 * target; the two restart flags pick what follows the stop.
	 */
	private boolean willBeStop = false;
	private boolean willBeRestart = false;
	private boolean willBeRestartByFading = false;
	private boolean isPrepared = false;
	
	private SharedPreferences sharedPreferences;
	public boolean isBGM;
	
	public final int MEDIA_PLAYER_MAX_VOLUME = 100;
	public final int TIME_REQUIRED_FOR_FADEOUT_DEFAULT = 1000;
	
	private AudioManager audioManager = null;
	
	private boolean mediaPlayerMuteInternal = true;
	private boolean mediaPlayerMuteManual = false;
	
	public BGM(Context context, int musicResource, boolean _isBGM) {
		super();
		isBGM = _isBGM;
		constructBGM(context);
		setMusic(musicResource);
	}
	
	public BGM(Context context, boolean _isBGM) {
		super();
		isBGM = _isBGM;
		constructBGM(context);
	}
	
	public void constructBGM(Context context) {
		con = context;
		
	    audioManager = (AudioManager)con.getSystemService( Context.AUDIO_SERVICE );
	    setFadeTime(TIME_REQUIRED_FOR_FADEOUT_DEFAULT);
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
	    
	    mRedrawHandler = new RefreshHandler();
	}
	
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			update();
		}
		public void sleep(long delayMillis){
    		this.removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), delayMillis);
    	}
	}
	private void update(){
		
		// Adds 50 per tick and passes 1000 on the 21st tick after a reset, so the ringer mode is
		// rechecked and the volume reapplied about once a second even with no fade running.
		if((loopCounter += loopSleep) > loopCountMax){
			loopCounter = 0;
			
			// Silent or vibrate mode mutes playback without touching the fade volume.
			mediaPlayerMuteInternal = (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
			refreshVolume();
		}
		
		// Moves one step toward the target and clamps, so with the default step of 5 a fade from 0
		// to 100 takes 20 ticks, about one second, and never overshoots.
		if(mediaPlayerCurrentVolume != mediaPlayerTargetVolume){
			if(mediaPlayerCurrentVolume < mediaPlayerTargetVolume){
				if((mediaPlayerCurrentVolume += mediaPlayerVolumeStep) > mediaPlayerTargetVolume)
					mediaPlayerCurrentVolume = mediaPlayerTargetVolume;
			} else {
				if((mediaPlayerCurrentVolume -= mediaPlayerVolumeStep) < mediaPlayerTargetVolume)
					mediaPlayerCurrentVolume = mediaPlayerTargetVolume;
			}
			refreshVolume();
		}
		// A plain stop() leaves the target unchanged, so it normally fires on the same tick;
		// stopByFading() waits until the volume has reached 0.
		if(willBeStop && mediaPlayerCurrentVolume == mediaPlayerTargetVolume ){
			super.stop();
			if(willBeRestart){
				willBeRestart = false;
				setMusic(nextMusic);
				start();
			} else if(willBeRestartByFading){
				willBeRestartByFading = false;
				setMusic(nextMusic);
				startByFading();
			} else {
				// No tick is scheduled on this path, so the loop ends here and the released player
				// cannot be used afterwards.
				this.release();
			}
		} else {
			// Keeps ticking while playing so ringer changes and later volume or stop requests are
			// picked up.
			mRedrawHandler.sleep(loopSleep);
		}
	}
	
	public void setMusic(int musicResource){
		currentMusic = musicResource;
		
		AssetFileDescriptor file;
		// Any failure below is swallowed. The player then stays unprepared, start() leaves it
		// silent, and its volume is not applied.
		isPrepared = false;
		file = con.getResources().openRawResourceFd(currentMusic);
		try {
			// Only an idle player takes a new source, so a stopped or prepared one is reset
			// first; the reset also clears looping, which is kept.
			boolean looping = this.isLooping();
			this.reset();
			this.setLooping(looping);
			this.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(),
                    file.getLength());
			this.prepare();
			isPrepared = true;
			refreshVolume();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} finally {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * While playing, the switch is deferred: the next track is stored and update() loads and
	 * starts it after the stop completes; otherwise it loads and starts at once.
	 */
	public void changeMusic(int musicResource){
		if(this.isPlaying()){
			nextMusic = musicResource;
			willBeRestart = true;
			this.stop();
		} else {
			setMusic(musicResource);
			this.start();
		}
	}
	
	public void changeMusicByFading(int musicResource){
		if(this.isPlaying()){
			nextMusic = musicResource;
			willBeRestartByFading = true;
			this.stopByFading();
		} else {
			setMusic(musicResource);
			this.startByFading();
		}
	}
	
	public void setFadeTime(int fadetime){
		// Converts a fade duration in ms into a per-tick step: the default 1000 gives 100*50/1000
		// = 5 per 50 ms tick. fadetime must be non-zero, and integer division rounds the step
		// down.
		mediaPlayerVolumeStep = (MEDIA_PLAYER_MAX_VOLUME * loopSleep)/fadetime;
	}
	
	/**
	 * Only sets the target; update() is called directly just when no tick is pending, otherwise
	 * the running loop picks up the new target.
	 */
	public void setVolumeByFading(int volume){
		mediaPlayerTargetVolume = volume;
		if(!mRedrawHandler.hasMessages(0))
			update();
	}
	public void setVolumeImmediate(int volume){
		mediaPlayerCurrentVolume = volume;
		mediaPlayerTargetVolume = volume;
		refreshVolume();
	}
	public void setMute(boolean target){
		// Only records the flag; the player volume follows on the next refreshVolume, which comes
		// with the next fade step or the ringer check within about a second.
		mediaPlayerMuteManual = target;
	}
	public boolean getMute(){
		return mediaPlayerMuteManual;
	}
	
	public boolean isMute(){
		boolean prefBGM = false;
		if(sharedPreferences != null){
			// The key depends on whether this player is background music or a sound effect, and a
			// missing key counts as sound enabled.
			prefBGM = sharedPreferences.getBoolean(isBGM?"bgm":"soundEffect",true);
		}
		return mediaPlayerMuteInternal || mediaPlayerMuteManual || !prefBGM;
	}
	@Override
	public void start() {
		willBeStop = false;
		if (isPrepared)
			super.start();
		
		// Skips the direct call when a tick is already queued, so the loop is not stepped twice in
		// one interval.
		if(!mRedrawHandler.hasMessages(0))
			update();
	}
	public void startByFading() {
		startByFading(MEDIA_PLAYER_MAX_VOLUME);
	}
	public void startByFading(int targetVolume) {
		// Starts from silence so the loop ramps up to targetVolume; the no-argument form targets
		// full volume.
		mediaPlayerCurrentVolume = 0;
		mediaPlayerTargetVolume = targetVolume;
		start();
	}
	@Override
	public void stop() {
		// Only flags the stop; update() performs it, right away if no tick is queued.
		willBeStop = true;
		
		if(!mRedrawHandler.hasMessages(0))
			update();
	}
	public void stopByFading() {
		mediaPlayerTargetVolume = 0;
		stop();
	}
	@Override
	public void release() {
		// Drops a queued tick so update() cannot run against the released player.
		if(mRedrawHandler.hasMessages(0))
			mRedrawHandler.removeMessages(0);
		super.release();
	}
	
	private void refreshVolume(){
		// Muting sends 0 but leaves the current volume untouched, so unmuting returns to the faded
		// level; 50 on the 0 to 100 scale becomes 0.5 for both channels.
		mediaPlayerRealVolume = isMute()?0:mediaPlayerCurrentVolume;
		setVolume((float)mediaPlayerRealVolume / (float)MEDIA_PLAYER_MAX_VOLUME,
				(float)mediaPlayerRealVolume / (float)MEDIA_PLAYER_MAX_VOLUME);
	}

}
