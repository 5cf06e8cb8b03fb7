/*
 * Draws a horizontal row of page dots centered in the view and colors the selected one
 * differently. setTotalSize and setSelect set the count and the highlighted index. onDraw works
 * out each dot's x position from its index, the radius and the gap.
 */
package com.cyverio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;

/**
 * viewpager 的状态指示器
 */
public class ViewPagerChangeView extends View{
	private static final String DEFAULT_COLOR = "#ffffff";
	private static final String DEFAULT_SELECTED_COLOR = "#000000";
	/**
	 * Defaults are in dp and are converted to pixels in init.
	 */
	private static final float DEFAULT_RADIUS_SIZE = 3.5f;
	private static final int DEFAULT_PADDING_SIZE = 3;
	private int height;
	private int width;
	private Paint paint;
	private float radiusSize;
	private float paddingSize;
	private int mDefaultColor = Color.parseColor(DEFAULT_COLOR);
	private int mSelectedColor = Color.parseColor(DEFAULT_SELECTED_COLOR);
	private int select = 0;
	private int maxSize = 0;

	public ViewPagerChangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public ViewPagerChangeView(Context context){
		super(context);
		init(null);
	}
	
	private void init(AttributeSet attrs){
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerChangeView);
		radiusSize = a.getDimension(R.styleable.ViewPagerChangeView_dotRadius, 0);
		paddingSize = a.getDimension(R.styleable.ViewPagerChangeView_dotSpacing, 0);
		// A value of 0, whether the attribute is missing or set to 0, falls back to the default.
		if(radiusSize == 0){
			radiusSize = DisplayUtil.dip2px(getContext(), DEFAULT_RADIUS_SIZE) ;
		}
		if(paddingSize == 0){
			paddingSize = DisplayUtil.dip2px(getContext(), DEFAULT_PADDING_SIZE);
		}
		mDefaultColor = a.getColor(R.styleable.ViewPagerChangeView_dotColor,Color.parseColor(DEFAULT_COLOR));
		mSelectedColor = a.getColor(R.styleable.ViewPagerChangeView_dotColorSelected, Color.parseColor(DEFAULT_SELECTED_COLOR));
		a.recycle();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Size is captured at the first non-zero layout and kept after that.
		if (width == 0) {
			width = getWidth();
		}
		if (height == 0) {
			height = getHeight();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		// Integer half: 4 dots give 2, and 5 dots also give 2.
		int half = maxSize/2;
		for(int i=0;i<maxSize;i++){
			// An index outside 0..maxSize-1 leaves every dot in the default color.
			if (i == select) {
				paint.setColor(mSelectedColor);
			}else{
				paint.setColor(mDefaultColor);
			}
			int cx = width / 2;
			int cy = height / 2;
			if(maxSize%2 == 0){
				// Even count, e.g. 4 dots, radius 4, gap 3, cx 100: centers at 82, 93, 104, 115,
				// each 2r+gap apart.
				canvas.drawCircle(cx +( (i-half)*paddingSize) + 2*radiusSize*(i+1-half) - radiusSize,
						cy, radiusSize, paint);
			}else{
				// Odd count puts the middle dot at cx: with 3 dots, i=1 is centered and its
				// neighbors sit gap+2r to either side.
				canvas.drawCircle(cx +( (i-half)*paddingSize) + 2*radiusSize*(i-half),
						cy, radiusSize, paint);
			}
		}
	}
	
	public void setTotalSize(int size){
		maxSize = size;
		// Redraws so the new dot count shows at once.
		invalidate();
	}
	
	public void setSelect(int select){
		this.select = select;
		invalidate();
	}

}
