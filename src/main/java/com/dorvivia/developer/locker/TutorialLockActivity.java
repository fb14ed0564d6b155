/*
 * Full-screen activity that demonstrates the finger lock on a themed layout and applies that theme
 * when the user completes an unlock. start launches it only when the theme changes and passes the
 * index in the whichTheme extra, which onCreate maps to a layout. The tip button toggles a
 * tutorial mode in which stepHandler loops through four steps, feeding synthetic down and up
 * actions to the FingerDetectView and animating the touch point and hand views. resetAnimations
 * clears the pending steps and runs on each restart, stop and pause. Every window focus change
 * records the status bar and navigation bar sizes in preferences.
 */
package com.dorvivia.developer.locker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.PrefManager;
import com.dorvivia.developer.PrefUtil;
import com.dorvivia.developer.pressure.measurement.R;

public class TutorialLockActivity extends Activity implements FingerDetectView.OnUnlockListener
{
	/**
	 * Does nothing when the two themes are equal; for indexes other than 0, 1 and 2, the intent is
	 * started without the whichTheme extra.
	 */
	public static void start(Context context, int currentTheme, int applyingTheme)
	{
		if(currentTheme != applyingTheme)
		{
			Intent intent = new Intent(context, TutorialLockActivity.class);
			switch(currentTheme)
			{
			case 0:
				intent.putExtra("whichTheme", 0);
				break;
				
			case 1:
				intent.putExtra("whichTheme", 1);
				break;
				
			case 2:
				intent.putExtra("whichTheme", 2);
				break;
			}
			context.startActivity(intent);
		}
	}
	
	/**
	 * Steps run 0, 1, 2, 3 and back to 0: a press held 50 ms less than getStep1TimeMaxDuration, a
	 * pause of the same length, a press held 50 ms longer than getStep2TimeLimitDuration, and then
	 * a 2000 ms gap. With a 500 ms step-1 maximum, the first press and the pause each last 450 ms.
	 */
	public Handler stepHandler = new Handler()
	{
		@Override
		public final void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
					clickHandView.setVisibility(View.VISIBLE);
					tutorialTouchPoint.setVisibility(View.INVISIBLE);
					// resetAnimations removes pending steps and resets the detector, so it must
					// run before this step schedules step 1; otherwise that message would be
					// removed too.
					resetAnimations();
					fingerDetectView.touchAnimEnabled = false;
					tutorialTouchPoint.startAnimation(touchPointAnimation);
					stepHandler.sendEmptyMessageDelayed(1, fingerDetectView.getStep1TimeMaxDuration() - 50L);
					fingerDetectView.handleTouchAction(MotionEvent.ACTION_DOWN);
					break;
					
				case 1:
					touchPointAnimation.cancel();
					tutorialTouchPoint.clearAnimation();
					tutorialTouchPoint.setVisibility(View.INVISIBLE);
					stepHandler.sendEmptyMessageDelayed(2, fingerDetectView.getStep1TimeMaxDuration() - 50L);
					fingerDetectView.handleTouchAction(MotionEvent.ACTION_UP);
					break;
					
				case 2:
					fingerDetectView.touchAnimEnabled = true;
					// The fade-in takes half of the step gap, for example 225 ms when the gap is
					// 450 ms.
					fadeInAnimation.setDuration((fingerDetectView.getStep1TimeMaxDuration() - 50L) / 2L);
					tutorialTouchPoint.setVisibility(View.VISIBLE);
					tutorialTouchPoint.startAnimation(fadeInAnimation);
					stepHandler.sendEmptyMessageDelayed(3, fingerDetectView.getStep2TimeLimitDuration() + 50L);
					fingerDetectView.handleTouchAction(MotionEvent.ACTION_DOWN);
					break;
					
				case 3:
					tutorialTouchPoint.clearAnimation();
					fadeInAnimation.cancel();
					tutorialTouchPoint.setVisibility(View.INVISIBLE);
					clickHandView.setVisibility(View.INVISIBLE);
					stepHandler.sendEmptyMessageDelayed(0, 2000);
					fingerDetectView.handleTouchAction(MotionEvent.ACTION_UP);
					break;
			}
		}
	};
	
	private View tutorialTouchPoint;
	private View clickHandView;
	private FingerDetectView fingerDetectView;
	private Animation touchPointAnimation;
	private Animation fadeInAnimation;
	
	/**
	 * Taken from the whichTheme extra and saved as the lock theme on unlock; it stays 0 when the
	 * extra is absent.
	 */
	private int themeIndex = 0;
	
	private void resetAnimations()
	{
		stepHandler.removeMessages(0);
		stepHandler.removeMessages(1);
		stepHandler.removeMessages(2);
		stepHandler.removeMessages(3);
		
		fingerDetectView.reset();
		touchPointAnimation.cancel();
		fadeInAnimation.cancel();
		tutorialTouchPoint.clearAnimation();
	}
	
	private LockSettings lockSettings;
	
	/**
	 * Clearing pending steps first keeps a queued step from making the demo views visible again
	 * after they are hidden here.
	 */
	private void stopTutorialMode()
	{
		resetAnimations();
		fingerDetectView.setTutorialMode(false);
		tutorialTouchPoint.setVisibility(View.INVISIBLE);
		clickHandView.setVisibility(View.INVISIBLE);	
	}
	
	public void onClickTipBtn(View v)
	{
		// The tip button acts as a toggle: a second press ends the demo, and otherwise tutorial
		// mode is turned on and step 0 runs at once.
		if(fingerDetectView.getTutorialMode())
			stopTutorialMode();
		else
		{
			fingerDetectView.setTutorialMode(true);
			stepHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		lockSettings = new LockSettings(this);
		
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("whichTheme"))
		{
			themeIndex = intent.getExtras().getInt("whichTheme");
			// Index 1 maps to the theme3 layout and index 2 to theme2; any other index sets no
			// content view.
			switch(themeIndex)
			{
			case 0:
				setContentView(R.layout.theme1_tutorial_activity); 
				break;
				
			case 1:
				setContentView(R.layout.theme3_tutorial_activity); 
				break;
				
			case 2:
				setContentView(R.layout.theme2_tutorial_activity); 
				break;
			}
		}
		
		// From KitKat on, immersive system UI flags hide the system bars in addition to the
		// full-screen window flag.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
		
	    // These lookups must come after setContentView, because the views come from the theme
	    // layout chosen above.
	    tutorialTouchPoint = findViewById(R.id.tutorial_touch_point);
	    clickHandView = findViewById(R.id.click_hand);
	    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	    fingerDetectView = findViewById(R.id.finger_detect_touch_view);
	    fingerDetectView.setOnUnlockListener(this);
	    // A 0-to-1 fade repeated in reverse forever, with each direction lasting half the step
	    // gap, so one fade in and out spans a full press.
	    touchPointAnimation = new AlphaAnimation(0f, 1f);
	    touchPointAnimation.setInterpolator(new DecelerateInterpolator());
	    touchPointAnimation.setDuration((fingerDetectView.getStep1TimeMaxDuration() - 50L) / 2L);
	    touchPointAnimation.setRepeatCount(Animation.INFINITE);
	    touchPointAnimation.setRepeatMode(Animation.REVERSE);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// Pending steps are cleared so the demo loop stops while paused; tutorial mode itself is
		// left on.
		resetAnimations();
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// The status bar height is taken as the top of the visible window frame.
		Rect visibleFrame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		PrefUtil.putInt(this, "statusbar_height", visibleFrame.top);
		
		Display display;
		
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point pointBufScreenSize = new Point();
		
		display.getSize(pointBufScreenSize);
		
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point pointBufScreenSizeWithNavigation = new Point();
		
		// From API 17 the real size includes the navigation bar. On API 14 to 16 the decor view
		// size is used instead, and below 14 the point stays at 0,0, so no bar is recorded.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			display.getRealSize(pointBufScreenSizeWithNavigation);
		}
		else 
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			{
				View decorView = getWindow().getDecorView();

				pointBufScreenSizeWithNavigation.x = decorView.getWidth();
				pointBufScreenSizeWithNavigation.y = decorView.getHeight();
			}
		}
		
		Point navigationbarSize;
		
		// A wider real width means a side bar, and a taller real height means a bottom bar. For
		// example, a usable 1080x1794 against a real 1080x1920 gives a 1080x126 bar, and equal
		// sizes give 0,0.
		if(pointBufScreenSize.x < pointBufScreenSizeWithNavigation.x)
		{
			navigationbarSize = new Point(pointBufScreenSizeWithNavigation.x - pointBufScreenSize.x, pointBufScreenSize.y);
		}
		else if(pointBufScreenSize.y < pointBufScreenSizeWithNavigation.y)
		{
			navigationbarSize = new Point(pointBufScreenSize.x, pointBufScreenSizeWithNavigation.y - pointBufScreenSize.y);
		}
		else
			navigationbarSize = new Point();
		
		PrefUtil.putInt(this, "nv_width", navigationbarSize.x);
		PrefUtil.putInt(this, "nv_height", navigationbarSize.y);

	}

	@Override
	public final void onUnlock()
	{
		// The theme index is written only when the preference store reports that it is available,
		// while the finger lock flags are set in either case before the activity closes.
		PrefManager prefManager = lockSettings.prefManager;
		if(prefManager.isAvailable())
		{
			prefManager.store.put("KEY_LOCK_THEME_INDEX", themeIndex);
		}
		lockSettings.setFingerLock(true);
		lockSettings.prefManager.putBoolean("KEY_APPLY_FINGER_LOCK", true);
		finish();
	}

	@Override
	public final void onTouchDown()
	{
		// A real touch during the demo ends tutorial mode along with its synthetic down and up
		// actions.
		if(fingerDetectView.getTutorialMode())
			stopTutorialMode();
	}
}
