// Part of the Maps stand-in (com.google.android.gms.maps): the plain view of a GoogleMap, with the
// polylines drawn, a pin (or the marker's icon) per marker and the open info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Unlike the Maps API's public MapView, a FrameLayout whose owner must forward lifecycle calls,
 * this class is package-private and built by GoogleMap.createView.
 */
class MapView extends ViewGroup {

	private final GoogleMap map;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	MapView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		density = context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xD8));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4 * density);
		linePaint.setColor(Color.rgb(0x20, 0x50, 0xD0));
		refresh();
	}

	void refresh() {
		removeAllViews();
		for (final Marker marker : map.getMarkers()) {
			ImageView pin = new ImageView(getContext());
			if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
				pin.setImageBitmap(marker.getIcon().getBitmap());
			} else {
				ShapeDrawable dot = new ShapeDrawable(new OvalShape());
				dot.getPaint().setColor(Color.rgb(0xD0, 0x20, 0x20));
				dot.setIntrinsicWidth((int) (16 * density));
				dot.setIntrinsicHeight((int) (16 * density));
				pin.setImageDrawable(dot);
			}
			pin.setContentDescription(marker.getTitle());
			pin.setTag(marker);
			pin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Maps API's default tap also moves the camera to the marker; here it only
					// opens the info window.
					marker.showInfoWindow();
				}
			});
			addView(pin);
		}
		final Marker shown = map.getInfoWindowMarker();
		if (shown != null) {
			View window = makeInfoWindow(shown);
			window.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onInfoWindowClick(shown);
				}
			});
			// Added as a live view, unlike the Maps API, which draws the info window as a still
			// image.
			addView(window);
		}
		requestLayout();
		invalidate();
	}

	private View makeInfoWindow(Marker marker) {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		View window = adapter != null ? adapter.getInfoWindow(marker) : null;
		if (window != null) {
			return window;
		}
		View contents = adapter != null ? adapter.getInfoContents(marker) : null;
		if (contents == null) {
			// The Maps API's default window shows the title and the snippet; this one shows only
			// the title.
			TextView text = new TextView(getContext());
			text.setTextColor(Color.BLACK);
			text.setText(marker.getTitle());
			contents = text;
		}
		FrameLayout frame = new FrameLayout(getContext());
		frame.setBackgroundColor(Color.WHITE);
		int padding = (int) (8 * density);
		frame.setPadding(padding, padding, padding, padding);
		frame.addView(contents);
		return frame;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measureChildren(unspecified, unspecified);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			Marker marker = child.getTag() instanceof Marker ? (Marker) child.getTag() : map.getInfoWindowMarker();
			int x = (int) map.screenX(marker.getPosition(), width) - w / 2;
			int y = (int) map.screenY(marker.getPosition(), height);
			// A pin stands on its point; the info window sits above the pin.
			y -= child.getTag() instanceof Marker ? h : h + (int) (16 * density);
			child.layout(x, y, x + w, y + h);
		}
		if (width > 0 && height > 0) {
			map.onLaidOut();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		for (PolylineOptions line : map.getPolylines()) {
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				canvas.drawLine(map.screenX(points.get(i - 1), width), map.screenY(points.get(i - 1), height),
						map.screenX(points.get(i), width), map.screenY(points.get(i), height), linePaint);
			}
		}
	}
}
