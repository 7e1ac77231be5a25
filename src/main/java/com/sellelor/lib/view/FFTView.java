/*
 * Repaints a cached bitmap from the FFT engine and queues another repaint 100 ms later, so the
 * view refreshes continuously. Each pass draws three layers: the latest raw samples as a green
 * trace, the latest spectrum as a purple band in the upper half, and a greyscale spectrogram of
 * the last 100 frames in the lower half.
 */
package com.sellelor.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.sellelor.lib.FFTEngine;

public class FFTView extends View
{
	private FFTEngine engine;
	private Bitmap bitmap;
	
	public FFTView(Context context, FFTEngine engine)
	{
		super(context);
		this.engine = engine;
	}
			
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Sized on the first draw only and then reused; a later canvas size change does not resize
		// it.
		if ( bitmap == null )
		{
			this.bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444);
		}
		
		float[] samples = engine.getLastSamples();
		float[] fft = engine.getLastFft();
		
		int numFrames = 100;
		float[] ffts = engine.getFftHistory(numFrames);
		
		bitmap.eraseColor(Color.WHITE);
		
		int hh = bitmap.getHeight()/2;
		float max = -128;
		
		for ( int x = 0; x < bitmap.getWidth(); x++ )
		{
			if ( samples != null )
			{
				float sample = samples[samples.length*x/bitmap.getWidth()];
				// The trace is offset down by a quarter of the half height and clamped so all
				// three pixel rows stay inside the bitmap.
				int barHeight = Math.min(bitmap.getHeight() - 4, Math.max(0, (int)(hh/4 + hh*sample)));
				bitmap.setPixel(x, barHeight, 0xFF008800);
				bitmap.setPixel(x, barHeight + 1, 0xFF008800);
				bitmap.setPixel(x, barHeight + 2, 0xFF008800);
			}
			
			if ( fft != null )
			{
				// Only the first half of the FFT array is spread across the width. Values are
				// shifted by 128 and divided by 40, so -128 gives 0 and -88 or above gives 1 after
				// clamping.
				float s = (128 + fft[fft.length*x/2/bitmap.getWidth()])/40;
				s = Math.min(1, Math.max(0, s));
								
				// A full-strength bin sits at row 0 and a silent one at the middle row.
				int barHeight = Math.min(bitmap.getHeight() - 1, Math.max(0, (int)(hh - hh*s)));
				
				for ( int i = barHeight; i <= barHeight + 5; i++ )
				{
					bitmap.setPixel(x, i, 0xFF880088);
				}
			}
			
			if ( ffts != null )
			{
				// History is read as numFrames rows of bins values; each column picks a frame,
				// e.g. width 500 gives frame x/5.
				int bins = ffts.length/numFrames;
				int i = x*numFrames/bitmap.getWidth();
				int off = i*bins;
				
				for ( int y = 0; y < hh; y++ )
				{
					// Rows count up from the bottom, so low bins sit at the bottom of the
					// spectrogram.
					int k = (int)((float)y/hh*bins);
					float db = ffts[off + k];
					if ( db > max ) max = db;
					
					// Equals (108 + db)/80, so -108 dB or less is black and -28 dB or more is
					// white.
					float s = (128 + db - 20)/80;
					s = Math.min(1, Math.max(0, s));
					
					int yy = Math.min(bitmap.getHeight() - 1, Math.max(0, hh*2 - y));
					int color = (int)(255*s);
					bitmap.setPixel(x, yy, 0xFF000000 | color | (color << 8) | (color << 16));
				}
			}
		}
		
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		postInvalidateDelayed(100);
	}
}
