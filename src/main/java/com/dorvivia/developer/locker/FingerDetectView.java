/*
 * A fingerprint-scanner style lock view that unlocks on a timed touch pattern. handleTouchAction
 * checks the pattern: a first press released within the step-1 limit, then a second press starting
 * within that same limit after the release. That second press must be held past the step-2 limit,
 * when the delayed MSG_UNLOCK fires; a press that breaks the pattern gets the denied result
 * instead. AnimationHandler drives the repeating scan feedback and the blinking granted or denied
 * images, and unlockRunnable then either calls onUnlock, except in tutorial mode, or returns to
 * the normal image. Views come from onFinishInflate and from the parent in onAttachedToWindow, and
 * the scan animation from the first layout, so touches and reset need all three to have run.
 */
package com.dorvivia.developer.locker;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.pressure.measurement.R;

public class FingerDetectView extends LinearLayout implements TranslateAnimation.AnimationListener {

    private static final String TAG = FingerDetectView.class.getName();
    /**
     * Limits in milliseconds. A first press must last under step1Duration, and the gap before the
     * second press must also be under it; the second press must then be held for step2Duration. In
     * tutorial mode the 400 and 2100 ms values below are used instead.
     */
    private static long step1Duration = 500;
    private static long step2Duration = 800;
    private static long step1TutorialDuration = 400;
    private static long step2TutorialDuration = 2100;
    private LockSettings settings;
    private ImageView fingerLine;
    private View touchArea;
    private TranslateAnimation scanAnimation;
    private boolean touchDown = false;
    /**
     * Toggled on each repeat of the scan animation to flip the line by 180 degrees; it is cleared
     * on every press.
     */
    boolean rotated = false;
    private long touchDownTime;
    private long step1UpTime;
    private boolean tutorialMode = false;
    /**
     * Gates the scan line animation and the per-second vibration and sound; reset sets it back to
     * true.
     */
    boolean touchAnimEnabled = true;
    private Vibrator vibrator;
    private boolean vibrateEnabled;
    private boolean soundEnabled;
    private ImageView resultNormal;
    private ImageView resultDenied;
    private ImageView resultGranted;
    private MediaPlayer scanSound;
    private MediaPlayer accessSound;
    private MediaPlayer deniedSound;
    private OnUnlockListener unlockListener;

    private AnimationHandler handler = new AnimationHandler();
    private Context context;
    /**
     * True only after the granted blink finishes; unlockRunnable reads it to choose between
     * unlocking and showing the normal image again.
     */
    private boolean unlockPending = false;
    /**
     * inStep2 means the first press passed and its release time is in step1UpTime. inStep3 means
     * the second press came in time and MSG_UNLOCK is queued.
     */
    private boolean inStep2 = false;
    private boolean inStep3 = false;
    /**
     * Set when MSG_UNLOCK runs; after that every touch is refused until reset or a new attach
     * clears it.
     */
    private boolean unlocked = false;

    public FingerDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        settings = new LockSettings(this.context);
    }

  private void releaseDeniedSound() {
    if (deniedSound != null) {
      try {
        deniedSound.release();
        deniedSound = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Posted with View.postDelayed, not through the handler, so handler.removeMessages does not
   * cancel it. If reset has cleared unlockPending in the meantime, a late run shows the normal
   * image instead of unlocking.
   */
  private Runnable unlockRunnable = new Runnable() {

    @Override public void run() {
      if (unlockPending) {
        releaseDeniedSound();
        releaseScanSound();
        releaseAccessSound();
        handler.removeMessages(MSG_SCANNING_ANIMATION);
        handler.removeMessages(MSG_UNLOCK);
        handler.removeMessages(MSG_SCANOK_ANIMATION);
        handler.removeMessages(MSG_DENIED_ANIMATION);
        if (unlockListener != null) {
          // Tutorial mode plays the whole sequence but never calls onUnlock.
          if (!tutorialMode) {
            unlockListener.onUnlock();
          }
        }

        unlockPending = false;
      } else {
        showNormalResult();
      }
    }
  };
  public OnTouchListener touchListener = new OnTouchListener() {

    @Override public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // The listener hears every press, including ones that handleTouchAction ignores after
          // unlocking.
          if (unlockListener != null) unlockListener.onTouchDown();
          break;
      }

      return handleTouchAction(event.getAction());
    }
  };

  public boolean isTouchAnimEnabled() {
    return touchAnimEnabled;
  }

  public long getStep1TimeMaxDuration() {
    if (tutorialMode) {
      return step1TutorialDuration;
    } else {
      return step1Duration;
    }
  }

  public long getStep2TimeLimitDuration() {
    if (tutorialMode) {
      return step2TutorialDuration;
    } else {
      return step2Duration;
    }
  }

  public boolean getTutorialMode() {
    return tutorialMode;
  }

  @Override public void onAnimationEnd(Animation animation) {

  }

  @Override public void onAnimationRepeat(Animation animation) {
    // With REVERSE repeat mode each repeat marks the end of one sweep, so toggling the rotation
    // here flips the line at each end of its travel.
    rotated = !rotated;

    if (rotated) {
      fingerLine.setRotation(0);
    } else {
      fingerLine.setRotation(180);
    }
  }

  @Override public void onAnimationStart(Animation animation) {
    // rotated is false at each press, so every sweep starts with the line at 180 degrees.
    if (rotated) {
      fingerLine.setRotation(0);
    } else {
      fingerLine.setRotation(180);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Clears a previous unlock so the view accepts touches again after being re-attached.
    unlocked = false;
    vibrateEnabled = settings.isVibrateEnabled();
    soundEnabled = settings.isSoundEnabled();

    // The result images are siblings in the parent, so this view must sit directly in a
    // RelativeLayout.
    RelativeLayout layout = (RelativeLayout) getParent();

    resultNormal = layout.findViewById(R.id.scanresult_normal);
    resultDenied = layout.findViewById(R.id.scanresult_denied);
    resultGranted = layout.findViewById(R.id.scanresult_granted);
    showNormalResult();

    soundEnabled = settings.isSoundEnabled();
  }

  private void showNormalResult() {
    resultNormal.setVisibility(View.VISIBLE);
    resultDenied.setVisibility(View.GONE);
    resultGranted.setVisibility(View.GONE);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    reset();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    setLongClickable(true);

    fingerLine = findViewById(R.id.fingerprint_line);
    touchArea = findViewById(R.id.touch_area);
    touchArea.setOnTouchListener(touchListener);
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    vibrateEnabled = settings.isVibrateEnabled();
    soundEnabled = settings.isSoundEnabled();
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    // Built once, at the first layout, when the touch area has a real height. fromY is minus that
    // height and toY plus it, so with h = 300 px the line sweeps from 300 px above to 300 px below
    // its place in 1000 ms, then back, until cleared. A later size change keeps the first height.
    if (scanAnimation == null) {
      float from = findViewById(R.id.touch_area).getHeight();
      float to = -findViewById(R.id.touch_area).getHeight();
      scanAnimation = new TranslateAnimation(0f, 0f, to, from);
      scanAnimation.setDuration(1000);
      scanAnimation.setRepeatMode(Animation.REVERSE);
      scanAnimation.setRepeatCount(Animation.INFINITE);
      scanAnimation.setInterpolator(new LinearInterpolator());
      scanAnimation.setAnimationListener(this);
    }
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
  }

  public void setOnUnlockListener(OnUnlockListener listener) {
    this.unlockListener = listener;
  }

  public void setTutorialMode(boolean enable) {
    this.tutorialMode = enable;
  }

  /**
   * Stops everything queued or playing and restores the idle look. It uses fingerLine and
   * scanAnimation, so inflation and the first layout must have happened before it is called.
   */
  public final void reset() {
    unlockPending = false;
    unlocked = false;
    releaseDeniedSound();
    releaseScanSound();
    releaseAccessSound();
    handler.removeMessages(MSG_SCANNING_ANIMATION);
    handler.removeMessages(MSG_UNLOCK);
    handler.removeMessages(MSG_SCANOK_ANIMATION);
    handler.removeMessages(MSG_DENIED_ANIMATION);
    fingerLine.setVisibility(View.INVISIBLE);
    scanAnimation.cancel();
    fingerLine.clearAnimation();
    showNormalResult();
    touchAnimEnabled = true;
  }

  /**
   * Returns true so the touch area keeps getting the rest of the gesture, and false once unlocked
   * so later gestures are dropped.
   */
  public final boolean handleTouchAction(int action) {
    if (unlocked) {
      return false;
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        if (fingerLine != null) {
          System.out.println("=== clickdown; inStep2 =" + inStep2 + "; inStep3 = " + inStep3);
          touchDownTime = SystemClock.uptimeMillis();

          // Worked case with normal limits: the first press is released at t and the second press
          // comes down at t+200 ms. Since 200 < 500, MSG_UNLOCK is queued for 800 ms later and
          // step 3 begins. A press at t+600 ms drops back instead, and its release is judged as a
          // new first press.
          if (inStep2) {
            // Time between up and down
            long step1TimePast = touchDownTime - step1UpTime;

            if (step1TimePast < getStep1TimeMaxDuration()) {
              System.out.println("=== goto step3");
              handler.sendMessageDelayed(handler.obtainMessage(MSG_UNLOCK, 0, 0), getStep2TimeLimitDuration());
              inStep3 = true;
            } else {
              // Second touch came too late, reset
              inStep2 = false;
              inStep3 = false;
            }
          } else {
            inStep3 = false;
          }

          // Each press starts with fresh players: old ones are released and, when sound is on, new
          // ones are created.
          releaseDeniedSound();
          releaseScanSound();
          releaseAccessSound();

          if (soundEnabled) {
            if (deniedSound == null) {
              deniedSound = MediaPlayer.create(context, R.raw.denied1);
              deniedSound.setOnErrorListener(errorListener);
              deniedSound.setOnCompletionListener(completionListener);
            }

            if (accessSound == null) {
              accessSound = MediaPlayer.create(context, R.raw.access1);
              accessSound.setOnErrorListener(errorListener);
              accessSound.setOnCompletionListener(completionListener);
            }

            createScanSound();
          }

          rotated = false;

          if (touchAnimEnabled) {
            fingerLine.setVisibility(View.VISIBLE);
            fingerLine.startAnimation(scanAnimation);
          }

          touchDown = true;
          // The first scan tick runs at once; the handler then repeats it every second until
          // stopScan removes it.
          handler.sendEmptyMessage(MSG_SCANNING_ANIMATION);
        }
      }
      break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (fingerLine != null && !unlocked) {
          // Stopping the scan first means the line and the scan ticks end on any release, whatever
          // the result.
          stopScan();

          System.out.println("=== clickup; inStep2 =" + inStep2 + "; inStep3 = " + inStep3);
          // In step3, the finger must stay down longer than the step 2 limit
          if (inStep3) {
            System.out.println("=== inStep3");

            // Normally MSG_UNLOCK has already run once the limit passes and has set unlocked, so
            // this release is refused at the top. This branch covers a release between the limit
            // and the handling of that message. An early release removes the queued unlock and
            // falls through to denial.
            if (SystemClock.uptimeMillis() - touchDownTime > getStep2TimeLimitDuration()) {
              System.out.println("=== 3ok");
              break;
            } else {
              handler.removeMessages(MSG_UNLOCK);
              System.out.println("=== 3fail");
            }
          } else if (!inStep2) {
            System.out.println("=== not in step 2");
            // Time from down to now
            long step1TimePast = SystemClock.uptimeMillis() - touchDownTime;
            // Example: a press released 300 ms after going down is under 500, so step 2 starts
            // from now; a press held 700 ms is denied.
            if (step1TimePast < getStep1TimeMaxDuration()) {
              step1UpTime = SystemClock.uptimeMillis();
              inStep2 = true;
              System.out.println("=== 2ok");
              break;
            } else {
              System.out.println("=== step1TimePast = " + step1TimePast);
            }
          }

          System.out.println("=== MSG_DENIED_ANIMATION");
          // Deny otherwise
          inStep2 = false;
          inStep3 = false;

          if (soundEnabled && deniedSound != null) {
            if (!deniedSound.isPlaying()) {
              deniedSound.start();
            }
          }

          // arg1 0 starts the five-stage denied blink at its first stage.
          handler.sendMessage(handler.obtainMessage(MSG_DENIED_ANIMATION, 0, 0));
        }
      }
      break;

      default:
        break;
    }
    return true;
  }

  /**
   * Ends the visible and audible scan but leaves the result images and step flags alone.
   */
  protected final void stopScan() {
    releaseScanSound();
    fingerLine.setVisibility(View.INVISIBLE);
    fingerLine.clearAnimation();
    handler.removeMessages(MSG_SCANNING_ANIMATION);
    touchDown = false;
  }

  private void createScanSound() {
    if (scanSound == null) {
      scanSound = MediaPlayer.create(context, R.raw.scan4);
      scanSound.setOnErrorListener(errorListener);
      scanSound.setOnCompletionListener(completionListener);
    }
  }

  private void releaseScanSound() {
    if (scanSound != null) {
      try {
        scanSound.release();
        scanSound = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void releaseAccessSound() {
    if (accessSound != null) {
      try {
        accessSound.release();
        accessSound = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public interface OnUnlockListener {
    void onUnlock();

    void onTouchDown();
  }

  /**
   * The what codes for AnimationHandler; for the two blink codes arg1 carries the stage.
   */
  private static final int MSG_SCANNING_ANIMATION = 0;
  private static final int MSG_SCANOK_ANIMATION = 1;
  private static final int MSG_DENIED_ANIMATION = 2;
  private static final int MSG_UNLOCK = 3;

  final class AnimationHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        // Each tick vibrates 30 ms while a finger is down and restarts the scan sound from a new
        // player. It then schedules itself again in 1000 ms even when touchAnimEnabled is false,
        // so only removeMessages stops the loop.
        case MSG_SCANNING_ANIMATION: {
          if (touchAnimEnabled) {
            if (vibrateEnabled && touchDown) {
              vibrator.vibrate(30);
            }

            if (soundEnabled) {
              releaseScanSound();
              createScanSound();
              if (scanSound != null) {
                if (!scanSound.isPlaying()) {
                  scanSound.start();
                }
              }
            }
          }

          handler.sendEmptyMessageDelayed(MSG_SCANNING_ANIMATION, 1000);
        }
        break;

        case MSG_SCANOK_ANIMATION: {
          // arg1 is the stage: granted shows 250 ms, hides 150 ms, shows 250 ms and hides 150 ms.
          // It then shows again, and unlockRunnable unlocks 200 ms later, about 1000 ms in all.
          switch (msg.arg1) {
            case 0: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.VISIBLE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_SCANOK_ANIMATION, 1, 0), 250);
              break;
            }

            case 1: {
              handler.sendMessageDelayed(handler.obtainMessage(MSG_SCANOK_ANIMATION, 2, 0), 150);
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.GONE);
              break;
            }

            case 2: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.VISIBLE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_SCANOK_ANIMATION, 3, 0), 250);
              break;
            }

            case 3: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.GONE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_SCANOK_ANIMATION, 4, 0), 150);
              break;
            }

            case 4: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.VISIBLE);
              unlockPending = true;
              postDelayed(unlockRunnable, 200);
              break;
            }
          }
        }
        break;

        case MSG_DENIED_ANIMATION: {
          // Same pattern for denial with 200 and 100 ms steps, about 800 ms in all; unlockPending
          // is false, so unlockRunnable restores the normal image.
          switch (msg.arg1) {
            case 0: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.VISIBLE);
              resultGranted.setVisibility(View.GONE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_DENIED_ANIMATION, 1, 0), 200);
              break;
            }

            case 1: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.GONE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_DENIED_ANIMATION, 2, 0), 100);
              break;
            }

            case 2: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.VISIBLE);
              resultGranted.setVisibility(View.GONE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_DENIED_ANIMATION, 3, 0), 200);
              break;
            }

            case 3: {
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.GONE);
              resultGranted.setVisibility(View.GONE);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_DENIED_ANIMATION, 4, 0), 100);
              break;
            }

            case 4: {
              unlockPending = false;
              resultNormal.setVisibility(View.GONE);
              resultDenied.setVisibility(View.VISIBLE);
              resultGranted.setVisibility(View.GONE);
              postDelayed(unlockRunnable, 200);
              break;
            }
          }
        }
        break;

        case MSG_UNLOCK: {
          // Runs while the second press is still held, and from here touches are refused.
          // obtainMessage(MSG_SCANOK_ANIMATION) has arg1 0, so the granted blink starts at its
          // first stage.
          unlocked = true;
          inStep2 = false;
          inStep3 = false;

          if (soundEnabled) {
            if (accessSound != null) {
              if (!accessSound.isPlaying()) {
                accessSound.start();
              }
            }
          }

          stopScan();
          sendMessage(obtainMessage(MSG_SCANOK_ANIMATION));
          System.out.println("=== msg unlock");
          break;
        }
      }
      super.handleMessage(msg);
    }
  }

  /**
   * Releases each player once it finishes playing.
   */
  private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override public void onCompletion(MediaPlayer mp) {
      try {
        mp.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    // Releases a player that reports an error.
    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
      try {
        mp.release();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return false;
    }
  };
}
