package utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

public class InflatedViewPager extends ViewPager{

	public InflatedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.v("inflated", "On Measure");
		
		DisplayMetrics displaymetrics = this.getContext().getResources().getDisplayMetrics();
		// dpWidth is computed but not used.
		float dpHeight = displaymetrics.heightPixels / displaymetrics.density;
		float dpWidth  = displaymetrics.widthPixels / displaymetrics.density;
		// The height is 250 plus the screen height in dp. For example, 1920 px at density 3.0
		// gives 640 dp, so height is 890.
		int height = Math.round(250.0f + dpHeight);
		
		Log.v("inflated", Integer.toString(height));
		
	    // The raw int replaces the measure spec, so its mode bits are 0, meaning UNSPECIFIED, and
	    // the size is the height.
	    heightMeasureSpec = height;
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);   

    }
}
