// Stand-in for the Facebook SDK 3.x ProfilePictureView (com.facebook.widget): without Facebook it
// fetches no picture; it shows a plain square in a colour that tells profiles apart.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

	private String profileId;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setContentDescription(profileId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int hash = profileId == null ? 0 : profileId.hashCode();
		float[] hsv = { (hash & 0x7fffffff) % 360, 0.5f, 0.8f };
		canvas.drawColor(profileId == null ? Color.LTGRAY : Color.HSVToColor(hsv));
	}
}
