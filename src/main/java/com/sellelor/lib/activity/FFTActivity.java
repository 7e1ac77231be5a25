package com.sellelor.lib.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.lib.AudioProcessor;
import com.sellelor.lib.DDUtil;
import com.sellelor.lib.StaticJniBridge;
import com.sellelor.lib.view.FFTView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Debug screen showing live audio analysis, with a header giving the age in seconds of the last
 * fired frame.
 */
public class FFTActivity extends DDActivity
{
	private AudioProcessor audioProcessor;
	private int lastLastFiredFrame = -1;
	private TextView textView;
	private Handler handler = new Handler();
	private Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.audioProcessor = AudioProcessor.getInstance(this);
			
		// create the view
		FFTView fftView = new FFTView(this, audioProcessor.getFftEngine());
		
		// create the container layout
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
    	
    	// create the text view showing the age of the last fired frame
    	textView = new TextView(this);
    	textView.setBackgroundColor(Color.WHITE);
    	textView.setTextColor(Color.BLACK);
    	textView.setText("");
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
		
		// force the activity to be full screen
		DDUtil.makeFullscreenWindow(this);
    	
		layout.addView(textView);
		layout.addView(fftView);
		setContentView(layout);
    	
    	// The timer thread polls every 100 ms after a 100 ms delay; UI updates are posted to the
    	// layout because a TimerTask runs off the main thread. onDestroy cancels it.
    	timer = new Timer();
    	timer.scheduleAtFixedRate(new TimerTask()
    	{
			@Override
			public void run()
			{
				// get last fired frame
				final int lastFiredFrame = audioProcessor.getFftEngine().getLastFiredFrame();
				
				// Logs only when the frame changes, so the 10-per-second poll does not flood the
				// log.
				if (lastFiredFrame != lastLastFiredFrame)
				{
					lastLastFiredFrame = lastFiredFrame;
					Log.d("FFTActivity", "Last fired frame: "+lastFiredFrame);
				}
				
				// A value of -1 means no frame has fired yet, so the header is left unchanged.
				if (lastFiredFrame != -1)
				{
					layout.post(new Runnable()
					{
						@Override
						public void run()
						{
							// get time of frame
							long frameTime = audioProcessor.getFftEngine().getDateForFrameMillis(lastFiredFrame);
							
							// now time
							long now = System.currentTimeMillis();
							
							long diff = now - frameTime;
							
							// Integer division truncates to whole seconds, e.g. a 2750 ms
							// difference shows as 2.
							textView.setText(String.format("%d", diff/1000));
						}
					});
				}
			}
    	}, 100, 100);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Audio is started here and stopped in onPause, so it runs only while the screen is in the
		// foreground.
		audioProcessor.startAudio();
		Log.d("FFTActivity", "onResume");
		StaticJniBridge.passCheckpoint("section/spectrum");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		audioProcessor.stopAudio();
		Log.d("FFTActivity", "onPause");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d("FFTActivity", "onStop");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		timer.cancel();
	}
}
