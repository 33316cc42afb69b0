package com.guohead.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the GuoHead ad SDK's banner view: the ad service is not rebuilt. It only keeps the
 * ad unit id and shows a plain grey banner placeholder once loading starts.
 */
public class GHView extends TextView {
	String adUnitId = null;

	public GHView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void startLoadAd() {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.GRAY);
		setTextColor(Color.WHITE);
		setText("广告");
	}
}
