package rs.lib.gl.display;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.texture.AnimatedSprite;

/**
 * Class to play back movieclips.
 */
public class MovieClipPlayer {
	
	private AnimatedSprite movieClip;
	private RsTimer ticker;
	private String name;
	public TickListener listener;
	
	private Listener tickHandler = new Listener() {

		@Override
		public void onEvent(Object event) {
			advanceFrame((Event)event);
		}

		public void advanceFrame(Event e) {
			// frame is the current 1-based frame. Every gotoFrame call below subtracts 1, because
			// the clip uses 0-based indices.
			int frame = movieClip.getFrameIndex()+1;
			boolean notify = true;
			
			if(movieClip.parent==null) {
				AppLog.logSevere("MovieClipPlayer.tick(), myMc instanceof not added to parent, name="+movieClip.name+", uin="+ticker.getRepeatCount());
			}

			if (playing) {
				// Playing forward, the listener fires on the tick that reaches endFrame. When
				// looping it fires again on the tick that wraps. With range 1..10 and loop on,
				// frame 10 wraps to frame 2.
				notify = frame == endFrame;
				if (notify == false) {
					// not yet at last frame for this clip
					frame++;
					if (frame != endFrame) {
						notify = false;
					} else {
						notify = true;
					}
				} else {
					// check if we should loop
					if (loop) {
						// restart at beginning
						frame = startFrame+1;
					} else {
						ticker.stop();
						// check if we should bounce
						if (bounce) {
							// Without loop the ticker stops. With bounce the clip is left on
							// startFrame.
							frame = startFrame;
						}
					}
				}
			} else {
				// Playing backward mirrors the forward case: the listener fires on reaching
				// startFrame, and a loop wraps to endFrame-1.
				notify = frame == startFrame;
				if (notify == false) {
					// not yet at first frame for this clip
					frame--;
					if (frame != startFrame) {
						notify = false;
					} else {
						notify = true;
					}
				} else {
					// check if we should loop
					if (loop) {
						// restart at the end
						frame = endFrame-1;
					} else {
						ticker.stop();
						if (bounce) {
							frame = endFrame;
						}
					}
				}
			}
			
			// Only the upper bound is clamped.
			if (frame > endFrame) {
				AppLog.logSevere("frame > myEndFrame, fixed");
				frame = endFrame;
			}
			movieClip.gotoFrame(frame-1);

			if (notify)
				notifyListener();
		}

		
	}; 
	
	private boolean playing = true;
	private boolean loop = false;
	private boolean bounce = false;
	private int startFrame = -1;
	private int endFrame = -1;

	/// <summary>
	/// Constructor.
	/// </summary>
	/// <param name="mc">The movieclip to play.</param>
	public MovieClipPlayer(AnimatedSprite mc)
	{
		if (mc == null) {
			throw new RuntimeException("mc is null");
		}
		
		movieClip = mc;
		startFrame = 1;
		endFrame = mc.getFrameCount(); // keep 1-based frame here, convert later
		// The sprite's own playback is stopped so that only this ticker advances it.
		mc.stop();
		// A 33 ms delay gives about 30 ticks per second; setFps replaces it.
		ticker = new RsTimer(33);
		ticker.getTickSignal().add(tickHandler);
	}
	
	public void dispose() {
		// The player owns the clip and disposes it too. The player is unusable afterwards because
		// movieClip is null.
		ticker.getTickSignal().remove(tickHandler);
		ticker.stop();
		if(! movieClip.isDisposed())
			movieClip.dispose();
		movieClip = null;
	}

	/// <summary>
	/// Notifies the listener.
	/// </summary>
	private void notifyListener() 
	{
		if(listener!=null)
			listener.onEvent(this);
	}

	/// <summary>
	/// Sets whether the player runs.
	/// </summary>
	public void setRunning(boolean b) 
	{
		ticker.setRunning(b);
	}

	/// <summary>
	/// Sets the fps for this player.
	/// </summary>
	public void setFps(int v) 
	{
		// Example: 24 fps gives a 41 ms delay. A value of 0 gives Infinity, which casts to
		// Long.MAX_VALUE.
		ticker.setDelay((long) (1000f/v));
	}

	/// <summary>
	/// Goes to the start frame.
	/// </summary>
	public void gotoStartFrame() 
	{
		movieClip.gotoFrame(startFrame-1);
	}

	/// <summary>
	/// Sets the start frame. Inits to 1 when -1. 1 based.
	/// </summary>
	public void setStartFrame(int frame) 
	{
		if (frame == -1) {
			frame = 1;
		}
		startFrame = frame;
		// Unlike setEndFrame, this also moves the clip to the new frame.
		movieClip.gotoFrame(frame-1);
	}

	/// <summary>
	/// Goes to the end frame.
	/// </summary>
	public void gotoEndFrame() 
	{
		movieClip.gotoFrame(endFrame-1);
	}

	/// <summary>
	/// Sets the end frame. Inits with last frame when -1. 1 based.
	/// </summary>
	public void setEndFrame(int frame) {
		endFrame = frame == -1 ? movieClip.getFrameCount() : frame;
	}

	/// <summary>
	/// Defines if we should loop the playback.
	/// </summary>
	public void setLoop(boolean b) {
		loop = b;
	}

	/// <summary>
	/// Gets the mc name.
	/// </summary>
	public String getName() {
		// Falls back to the clip's name when no own name is set.
		return name != null ? name : movieClip.name;
	}

	/// <summary>
	/// Defines if playing or reversed.
	/// </summary>
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * False plays backward toward startFrame.
	 */
	public void setPlaying(boolean b) {
		if(playing != b) {
			playing = b;
			
		}
	}
	
	public AnimatedSprite getMovieClip() {
		return movieClip;
	} 
	
	///	Listener interface for the MovieClipPLayer.
	public static interface TickListener {
		void onEvent(MovieClipPlayer e);
	}
}
