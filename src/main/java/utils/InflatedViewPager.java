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
		float dpHeight = displaymetrics.heightPixels / displaymetrics.density;
		// The height is 250 plus the screen height in dp, in pixels. For example, 1920 px at density 3.0
		// gives 640 dp, so height is 890 dp, 2670 px.
		int height = Math.round((250.0f + dpHeight) * displaymetrics.density);
		
		Log.v("inflated", Integer.toString(height));
		
	    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);   

    }
}
