// Stand-in for Shutterbug's FetchableImageView (not served by any registry here): an ImageView
// that ShutterbugManager fills with a downloaded picture.
package com.applidium.shutterbug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FetchableImageView extends ImageView {
	public FetchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
