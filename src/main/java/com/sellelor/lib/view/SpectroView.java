/*
 * Shows the spectrum image the engine renders, redrawing every 100 ms. The engine is fixed at
 * construction and must be non-null, since drawing and viewWillAppear both call it.
 */
package com.sellelor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.lib.FFTEngine;

public class SpectroView extends View
{
	private FFTEngine engine;
	/**
	 * Passed to renderSpectrumImage each frame and replaced by what it returns.
	 */
	private int[] colors = new int[0];
	
	public SpectroView(Context context, AttributeSet attrs, int defStyle, FFTEngine engine)
	{
		super(context, attrs, defStyle);
		this.engine = engine;
	}

	public SpectroView(Context context, AttributeSet attrs, FFTEngine engine)
	{
		super(context, attrs);
		this.engine = engine;
	}

	public SpectroView(Context context, FFTEngine engine)
	{
		super(context);
		this.engine = engine;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		
		this.colors = engine.renderSpectrumImage(width, height, colors);
		
		Paint paint = new Paint();
		paint.setColor(Color.CYAN);
		// Drawn first, so the full-canvas image painted next covers this square.
		canvas.drawRect(10, 10, 200, 200, paint);
		
		// Reads colors as rows of width pixels, so it must hold at least width*height entries.
		canvas.drawBitmap(colors, 0, width, 0, 0, width, height, false, null);
		
		postInvalidateDelayed(100);
	}

	public void viewWillAppear()
	{
		engine.spectrumViewWillAppear();
	}
}
