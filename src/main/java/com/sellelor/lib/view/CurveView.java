/*
 * Draws the Lissajous curve that the FFT engine renders, as a polyline of straight segments in a
 * configurable colour and alpha. setEngine must be called before the first draw, because onDraw
 * asks the engine for points without a null check.
 */
package com.sellelor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.lib.FFTEngine;

public class CurveView extends View
{
	private FFTEngine engine;
	private int curveAlpha = 255, color = 0xFFF3300D;
	
	public CurveView(Context context)
	{
		super(context);
	}
	
	public CurveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CurveView(Context context, AttributeSet attrs, int defStyle)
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
		// Points come as interleaved x,y pairs around the view centre, e.g. a 400x300 view passes
		// centre 200,150 and size 400,300.
		float[] points = engine.renderLissajousCurve(getWidth()/2, getHeight()/2, getWidth(), getHeight());
		Paint paint = new Paint();
		paint.setStrokeWidth(4);
		
		paint.setColor(color);
		paint.setAlpha(curveAlpha);
		paint.setAntiAlias(true);
		
		// The first pair only seeds the start point; each later pair draws a segment from the
		// previous one, so n pairs give n-1 lines.
		boolean first = true;
		float lastX = 0, lastY = 0;
		for ( int i = 0; i < points.length; i+=2 )
		{
			float xx = points[i];
			float yy = points[i + 1];
			
			if ( ! first )
			{
				canvas.drawLine(lastX, lastY, xx, yy, paint);
			}
			else
			{
				first = false;
			}
			
			lastX = xx;
			lastY = yy;
		}
	}

	public void setCurveColor(int color)
	{
		this.color = color;
	}
	
	public void setCurveAlpha(int curveAlpha)
	{
		this.curveAlpha = curveAlpha;
	}
}
