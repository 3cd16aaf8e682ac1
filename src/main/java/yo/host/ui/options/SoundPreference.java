/*
 * A preference row with a seek bar that sets a volume. While the user drags the bar, a looping
 * rain sample plays as a preview. Touching the bar creates the sound player and loop on first use
 * and starts an RsTimer whose tick stops playback. Moving the bar pushes progress/100 to the
 * player's volume. The owner reads getProgress and calls releaseSound when leaving, and onDetached
 * also releases the sound and tears down the timer.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.SoundLoop;

import app.R;

public class SoundPreference extends Preference {
  private SeekBar seekBar;
  private TextView nameView;
  /**
   * Holds the value while no seek bar is bound. onBindViewHolder copies it into the bar.
   */
  private int progress = 0;
  private SoundLoop rainSound;
  private DebugFactory soundPlayer;
  private RsTimer timer;
  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Starting a drag begins the preview, so the user hears the level while adjusting it.
      playSound();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      updateVolume();
    }
  };

  public SoundPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public SoundPreference(Context context) {
    super(context);
  }

  @Override
  public void onDetached() {
    super.onDetached();
    releaseSound();
    if (timer != null) {
      timer.getTickSignal().remove(eventListener);
      timer.stop();
      timer = null;
    }
  }

  public void releaseSound() {
    // The loop is stopped and disposed before the player it was built on. Both are nulled so that
    // the next playSound rebuilds them.
    if (rainSound != null) {
      rainSound.setPlay(false);
      rainSound.dispose();
      rainSound = null;
    }
    if (soundPlayer != null) {
      soundPlayer.dispose();
      soundPlayer = null;
    }
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    View v = holder.itemView;
    // On rebind, the value is taken from the old bar and its listener is removed, so a recycled
    // view can no longer change the volume.
    if (seekBar != null) {
      progress = seekBar.getProgress();
      seekBar.setOnSeekBarChangeListener(null);
    }
    seekBar = (SeekBar)v.findViewById(R.id.seekBar);
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(seekBarListener);
    seekBar.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets key events fall through to the default seek bar handling.
        return false;
      }
    });
    nameView = (TextView)v.findViewById(R.id.soundName);
    nameView.setText(getTitle());
    // Each bind creates a new timer and subscribes eventListener to its tick.
    timer = new RsTimer(5000L, 1);
    timer.getTickSignal().add(eventListener);
  }

  public void setProgress(int value) {
    // Only the stored value changes here; a bound bar picks it up only at the next bind.
    if (this.progress == value) return;
    this.progress = value;
  }

  public void setProgressAndPlay(int value) {
    setProgress(value);
    // The preview plays only when a bar is bound and shows a different value.
    if (seekBar != null && seekBar.getProgress() != value) {
      seekBar.setProgress(value);
      playSound();
    }
  }

  public int getProgress() {
    // A bound bar takes precedence over the stored field.
    return seekBar == null ? progress : seekBar.getProgress();
  }

  private void playSound() {
    if (soundPlayer == null) {
      soundPlayer = new DebugFactory(getContext(), "sound");
      updateVolume();
    }
    if (rainSound == null) {
      rainSound = new SoundLoop(soundPlayer, "yolib/rain_universal1.ogg");
      // The loop keeps a fixed 0.6. The slider value goes to the player through updateVolume.
      rainSound.setVolume(0.6f);
    }
    rainSound.setPlay(true);
    timer.start();
  }

  private void updateVolume() {
    // Volume changes made before the player exists are skipped. playSound applies the current value
    // once the player is created.
    if (soundPlayer == null) return;
    // For example, progress 40 sets a player volume of 0.4.
    float value = seekBar.getProgress() / 100f;
    soundPlayer.setVolume(value);
  }

  /**
   * Stops the rain sound when the timer fires.
   */
  private Listener<Event> eventListener = new Listener() {
    @Override
    public void onEvent(Object e) {
      onRainEvent((Event)e);
    }
    public void onRainEvent(Event e) {
      if (rainSound != null) rainSound.setPlay(false);
    }
  };

}
