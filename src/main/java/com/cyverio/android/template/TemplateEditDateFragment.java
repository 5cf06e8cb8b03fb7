/*
 * Panel with a CalendarPicker for editing the year, month, day and weather of a template date
 * element. setElement turns the element's values into picker indexes, and onStart pushes those
 * indexes into the picker. Each finished selection turns the indexes back into values, writes all
 * four into the element and reports result 0 to the delegate at once. The back button and touches
 * on the root view slide the picker out, and the delegate is told when that animation ends.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cyverio.android.R;
import com.cyverio.android.template.entity.TemplateDateElement;
import com.cyverio.android.template.widget.CalendarPicker;

import java.util.Calendar;

public class TemplateEditDateFragment extends TemplateEditFragment implements CalendarPicker.OnCalendarCallBack, Animation.AnimationListener
{
	private static final String TAG = TemplateEditDateFragment.class.getSimpleName();

	private CalendarPicker mCalendarPicker;

	private TemplateDateElement mElement;

	/**
	 * Years are counted back from mThisYear, so index 0 is the current year.
	 */
	private int mYearIndex;

    private int mMonthIndex;

    private int mDayIndex;

    private int mWeatherIndex;
	
	/**
	 * The current year, captured in setElement; both directions of the year mapping use it.
	 */
	private int mThisYear;

	/**
	 * Must run before onStart and endSelect, which both use mElement and these indexes.
	 */
	public void setElement(TemplateDateElement element)
	{
		mElement = element;
		mThisYear = Calendar.getInstance().get(Calendar.YEAR);
		// If the element's year is three years before the current one, the index is 3.
		mYearIndex = mThisYear - mElement.getYear();
		mMonthIndex = mElement.getMonth();
		// Days start at 1 and indexes at 0, so day 15 is index 14; the month value is used
		// unchanged.
		mDayIndex = mElement.getDay() - 1;
		mWeatherIndex = mElement.getWeatherIndex();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Restores the indexes set in setElement, or by earlier selections, each time the panel
		// starts.
		mCalendarPicker.setYear(mYearIndex);
		mCalendarPicker.setMonth(mMonthIndex);
		mCalendarPicker.setDay(mDayIndex);
		mCalendarPicker.setWeather(mWeatherIndex);
	}

	@Override
	public void performHideAnimation()
	{
		if (!mIsAnimating)
		{
			mIsAnimating = true;
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			anim.setDuration(250);
			anim.setAnimationListener(this);
			mCalendarPicker.startAnimation(anim);
		}
	}

	@Override
	public void performShowAnimatoin()
	{
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(250);
		anim.setFillEnabled(true);
		anim.setFillBefore(true);
		mCalendarPicker.startAnimation(anim);
	}

	@Override
	public void selecting(int callType, int value)
	{

	}

	@Override
	public void endSelect(int callType, int value)
	{
		// callType: 0 year, 1 month, 2 day, 3 weather
		switch (callType)
		{
		case CALL_TYPE_YEAR:
			mYearIndex = value;
			break;
		case CALL_TYPE_MONTH:
			mMonthIndex = value;
			break;
		case CALL_TYPE_DAY:
			mDayIndex = value;
			break;
		case CALL_TYPE_WEARTH:
			mWeatherIndex = value;
			break;
		default:
			break;
		}
		// Reverses setElement's mapping: year index 3 gives the current year minus 3, and day
		// index 14 gives day 15.
		mElement.setDate(mThisYear - mYearIndex, mMonthIndex, mDayIndex + 1,mWeatherIndex);
		if(mDelegate != null)
		{
			mDelegate.onTemplateEditFragmentResult(this, 0);
		}
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag)
	{
		View view = inflater.inflate(R.layout.template_edit_date, container, false);
		mCalendarPicker = view.findViewById(R.id.calendarPicker);
		// Weather choices come from TemplateBasicData, so the weather index matches that table.
		mCalendarPicker.setWeahterDataSource(TemplateBasicData.getWeathers());
		mCalendarPicker.setListener(this);
		return view;
	}

	public TemplateDateElement getElement()
	{
		return mElement;
	}

	@Override
	public boolean onBackPressed()
	{
		// Back is always consumed, and the panel closes through the hide animation.
		performHideAnimation();
		return true;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Only the hide sets this inherited flag, so the end of the show animation is ignored.
		if(mIsAnimating)
		{
			if(mDelegate != null)
			{
				mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
			}
			mIsAnimating = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		
	}
}
