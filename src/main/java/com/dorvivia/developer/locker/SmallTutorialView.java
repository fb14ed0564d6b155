/*
 * Custom RelativeLayout that loops a small tutorial animation while it is attached to a window. A
 * hand image alternates between two click frames, a scan line sweeps over the view, an ok marker
 * appears, and then everything is hidden before the loop restarts. The nested handler drives these
 * steps through delayed messages 1000 to 1006, with each step posting the next one. The view's own
 * animation listener callbacks turn the scan line as the sweep reverses. onFinishInflate must have
 * found the scanline and hand children first, and the scan animation is built on the first layout
 * pass.
 */
package com.dorvivia.developer.locker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvivia.developer.pressure.measurement.R;

public class SmallTutorialView extends RelativeLayout implements Animation.AnimationListener
{
	private ImageView scanlineView;
	private ImageView handView;

	private TranslateAnimation scanAnimation;
	/**
	 * Direction of the current sweep, read by the animation callbacks; false means the downward
	 * pass, which is drawn with the line rotated 180 degrees.
	 */
	boolean flipped = false;
	
	private TutorialStepHandler handler = new TutorialStepHandler();
	
	final class TutorialStepHandler extends Handler
	{
		@Override
		public final void handleMessage(Message msg)
		{
			// Starting from a 1000 message, click frames change at 0, 200, 400 and 600 ms and the
			// scan starts at 800 ms. The ok marker appears at 1500 ms, 700 ms into the first 1000
			// ms sweep, everything hides at 1800 ms, and the loop restarts at 2300 ms.
			switch(msg.what)
			{
			case 1000: //click 표시
				findViewById(R.id.scanok).setVisibility(INVISIBLE);
				handView.setVisibility(VISIBLE);
				handView.setImageResource(R.drawable.tutorial_click1);
				sendEmptyMessageDelayed(1001, 200);
				break;
				
			case 1001: 
				handView.setImageResource(R.drawable.tutorial_click2);
				sendEmptyMessageDelayed(1002, 200);
				break;
				
			case 1002:
				handView.setImageResource(R.drawable.tutorial_click1);
				sendEmptyMessageDelayed(1003, 200);
				break;
				
			case 1003:
				handView.setImageResource(R.drawable.tutorial_click2);
				sendEmptyMessageDelayed(1004, 200);
				break;
				
			case 1004: //스캔애니메이션을 실행함
				// Set before starting so that onAnimationStart always begins with the downward
				// orientation, whatever state the cancelled previous run left behind.
				flipped = false;
				scanlineView.setVisibility(VISIBLE);
				scanlineView.startAnimation(scanAnimation);
				sendEmptyMessageDelayed(1005, 700);
				break;
				
			case 1005: //스캔애니메이션이 끝나기 전에 인증됨을 표시하기 위한 ok를 표시함
				findViewById(R.id.scanok).setVisibility(VISIBLE);
				sendEmptyMessageDelayed(1006, 300);	
				break;
				
			case 1006: //스캔애니메이션을 종료하고 ok표시를 없앰
				// Cancel, reset and clear together so that the next 1004 step restarts the sweep
				// from its start position instead of resuming where it stopped.
				scanAnimation.cancel();
				scanAnimation.reset();
				scanlineView.clearAnimation();
				findViewById(R.id.scanok).setVisibility(INVISIBLE);
				scanlineView.setVisibility(INVISIBLE);
				handView.setVisibility(INVISIBLE);
				sendEmptyMessageDelayed(1000, 500);
				break;
			}
		}
	}
	
	public SmallTutorialView(Context context)
	{
		super(context, null);	
	}
	
	public SmallTutorialView(Context context, AttributeSet attrs)
	{
		super(context, attrs, -1);
	}
	
	public SmallTutorialView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onAnimationEnd(Animation animation){}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{	
		// With REVERSE repeating, each repeat switches the travel direction, so toggling here
		// keeps the rotation matched: upward passes get 0 degrees and downward passes get 180.
		flipped = !flipped;
		if(flipped)
			scanlineView.setRotation(0);
		else
			scanlineView.setRotation(180);
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
		if(flipped)
			scanlineView.setRotation(0);
		else
			scanlineView.setRotation(180);
	}
	
	@Override 
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		handler.sendEmptyMessage(1000);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Drop every pending step so the chain stops posting while the view is off screen;
		// onAttachedToWindow starts it again from 1000.
		handler.removeMessages(1000);
		handler.removeMessages(1001);
		handler.removeMessages(1002);
		handler.removeMessages(1003);
		handler.removeMessages(1004);
		handler.removeMessages(1005);
		handler.removeMessages(1006);
		
		scanAnimation.cancel();
		scanAnimation.reset();
		scanlineView.clearAnimation();
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		scanlineView = findViewById(R.id.scanline);
		handView = findViewById(R.id.hand);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Built only once, after layout, because it needs real heights. The offsets run from minus
		// the line's height to the view's height, so a 20 px line in a 300 px view moves from -20
		// to 300 px relative to its laid-out position.
		if(scanAnimation == null) //Layout해주고나서야 애니메이션을 만들수 있다.
		{
			System.out.println("=== scanlineView.getHeight() = " + scanlineView.getHeight());
			System.out.println("=== getHeight() = " + getHeight());
			System.out.println("=== handView.getHeight() = " + handView.getHeight());
			
	        scanAnimation = new TranslateAnimation(
		        0f,
		        0f,
		        -scanlineView.getHeight(),
		        getHeight()
	        );
	        
	        scanAnimation.setDuration(1000);
	        scanAnimation.setRepeatMode(Animation.REVERSE);
	        scanAnimation.setRepeatCount(Animation.INFINITE);
	        scanAnimation.setInterpolator(new LinearInterpolator());
	        scanAnimation.setAnimationListener(this);
		}
	}
}
