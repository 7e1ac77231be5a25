/*
 * Draws the newest audio samples as a connected red waveform across the view's width. Without an
 * engine it uses generated test data, so the view still renders when no engine has been set.
 */
package com.sellelor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.lib.AudioProcessor;
import com.sellelor.lib.DDUtil;
import com.sellelor.lib.FFTEngine;

public class OscilloscopeView extends View
{
	private FFTEngine engine;

	public OscilloscopeView(Context context)
	{
		super(context);
	}
	
	public OscilloscopeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public OscilloscopeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setEngine(FFTEngine engine)
	{
		this.engine = engine;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		float[] samples;
		// engine is null, we're being rendered in a visual editor, so use test data
		if ( engine == null )
		{
			samples = DDUtil.fillSamples(AudioProcessor.FFT_SIZE, 200);
		}
		// live app; get samples from microphone
		else
		{
			samples = engine.getLastSamples();
		}
		
		
		int lastY = 0;
		int width = getWidth();
		double hh = getHeight()/2;
		
		Paint paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setColor(0xFFF3300D);
		
		for ( int x = 0; x < width; x++ )
		{
			// Proportional mapping, e.g. width 200 with 1024 samples sends x=100 to index 512.
			int xi = (int)((double)x/width*samples.length);
			// Doubling then clipping means any sample beyond ±0.5 reaches the top or bottom edge.
			double f = samples[xi]*2;
			if ( f < -1 ) f = -1;
			if ( f > 1 ) f = 1;
			// -1 maps to row 0, 0 to the middle, 1 to the full height.
			int y = (int)(f*hh + hh);
			
			// The first column only records lastY; each later column joins to the previous point.
			if ( x > 0 )
			{
				canvas.drawLine(x-1, lastY, x, y, paint);
			}
			
			lastY = y;
		}
	}
}
