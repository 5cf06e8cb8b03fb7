/*
 * Lets the user pick a year, a month and a day, plus an optional extra entry from a
 * caller-supplied list, using four ScrollerNumberPicker wheels inflated from a layout in
 * onFinishInflate. Each wheel's listener updates the stored selection index. It then posts a
 * message to a main-looper Handler, which later passes it to the OnCalendarCallBack as a call type
 * and an index. Changing the year or month rebuilds the day wheel through changeDay, which takes
 * day lists from a per-year cache and clamps the chosen day to the new month's length. The pickers
 * are only assigned during inflation, so the setters that touch them rely on it having run.
 */
package com.cyverio.android.template.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarPicker extends LinearLayout implements Handler.Callback
{

	private  OnCalendarCallBack mListener;
	private ScrollerNumberPicker mYearPicker, mMonthPicker, mDatePicker, mWeatherPicker;
	private String mYearSuffix = "年";
	private String mMonthSuffix = "月";
	private String mDaySuffix = "日";

	/**
	 * These are indexes into the current data sources, not calendar values: mSeleteYear 0 is the
	 * current year and mSeleteMonth 0 is "1月".
	 */
	private int mSeleteYear, mSeleteMonth, mSeleteDate, mSelectWeather;
	private static final int HANDLER_CODE_END_SELECT = 1;
	private static final int HANDLER_CODE_SELECTING = 2;
	private List<String> weatherList;

	/**
	 * Callbacks go through this main-looper handler, so the listener is notified on the main
	 * thread after the current event finishes, not inside the wheel callback.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Day lists of the selected year keyed by month label, for example "2月" maps to "1日"
	 * through "28日" or "29日". Cleared when the year changes.
	 */
	private Map<String, List<String>> cache = new HashMap<String, List<String>>();

	private List<String> mYearDataSource = new ArrayList<String>();

	private List<String> mMonthDataSource = new ArrayList<String>();

	public CalendarPicker(Context context)
	{
		super(context);
	}

	public CalendarPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListener(OnCalendarCallBack listener)
	{
		mListener = listener;
	}

	public List<String> getYearDataSource()
	{
		return mYearDataSource;
	}

	/**
	 * @return the mMonthDataSource
	 */
	public List<String> getMonthDataSource()
	{
		return mMonthDataSource;
	}

	/**
	 * Returns null when no day list is cached for the selected month label.
	 */
	public List<String> getDateDataSource()
	{
		return cache.get(mMonthDataSource.get(mSeleteMonth));
	}

	/**
	 * Index 0 is the current year, counting down to 1901, so a current year of 2024 gives 124
	 * labels from "2024年" to "1901年".
	 */
	private ArrayList<String> getYears()
	{
		ArrayList<String> list = new ArrayList<String>();
		int year = Calendar.getInstance().get(Calendar.YEAR);

		for (int i = year; i > 1900; i--)
		{
			list.add(i + mYearSuffix);
		}
		return list;
	}

	private ArrayList<String> getMonths()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 1; i < 13; i++)
		{
			list.add(i + mMonthSuffix);
		}
		return list;
	}

	/**
	 * @param index
	 *            the year index in data source to set
	 * */
	public void setYear(int index)
	{
		// An out-of-range index is ignored and leaves the selection unchanged.
		if (mYearDataSource.size() > index)
		{
			mSeleteYear = index;
			mYearPicker.setDefault(index);
		}
	}

	/**
	 * set the month
	 * 
	 * @param index
	 *            the month index in data source
	 */
	public void setMonth(int index)
	{
		if (CollectionUtil.isEmpty(mMonthDataSource) || mMonthDataSource.size() <= index)
			return;
		mSeleteMonth = index;
		mMonthPicker.setDefault(index);
		// Rebuilds the day wheel for the new month, which may clamp the selected day.
		changeDay(mMonthDataSource.get(mSeleteMonth));
	}

	/**
	 * set the day
	 * 
	 * @param index
	 *            the index day in the data source
	 */
	public void setDay(int index)
	{
		// The index is recorded whenever the month's list is cached, while the wheel moves only if
		// the index falls inside that list.
		if (cache.containsKey(mMonthDataSource.get(mSeleteMonth)))
		{
			mSeleteDate = index;
			List<String> dataSource = cache.get(mMonthDataSource.get(mSeleteMonth));
			if (dataSource.size() > index)
				mDatePicker.setDefault(index);
		}
	}

	/**
	 * set the weather
	 * 
	 * @param index
	 *            the index weather in the data source
	 */
	public void setWeather(int index)
	{
		if (CollectionUtil.isEmpty(weatherList))
			return;
		if (weatherList.size() > index)
		{
			mSelectWeather = index;
			mWeatherPicker.setDefault(index);
		}
	}

	/**
	 * Shows the day list for a month label and keeps the day selection inside it: moving from day
	 * index 30 ("31日") to "4月", which has 30 days, sets the index to 29 and reports that to the
	 * listener as a finished day selection.
	 */
	private void changeDay(String currentMonth)
	{
		List<String> currentDateDataSource = resetDayDataSource(currentMonth);
		mDatePicker.setData(currentDateDataSource);
		if (currentDateDataSource.size() <= mSeleteDate)
		{
			mSeleteDate = currentDateDataSource.size() - 1;
			callback(HANDLER_CODE_END_SELECT, OnCalendarCallBack.CALL_TYPE_DAY, mSeleteDate);
		}
		mDatePicker.setDefault(mSeleteDate);
	}

	/**
	 * Packs what as the handler code, arg1 as the call type and arg2 as the index, which is the
	 * layout handleMessage reads.
	 */
	private void callback(int handlerCode, int callType, int index)
	{
		Message msg = Message.obtain();
		msg.what = handlerCode;
		msg.arg1 = callType;
		msg.arg2 = index;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.calendar_picker, this);
		mYearPicker = findViewById(R.id.year_picker);
		mMonthPicker = findViewById(R.id.month_picker);
		mDatePicker = findViewById(R.id.date_picker);
		mWeatherPicker = findViewById(R.id.weather_picker);
		// Years and months are fixed lists built once; days depend on both and are built on
		// demand.
		mYearDataSource = getYears();
		mYearPicker.setData(mYearDataSource);
		mYearPicker.setDefault(0);

		mMonthDataSource = getMonths();
		mMonthPicker.setData(mMonthDataSource);
		mMonthPicker.setDefault(0);

		mYearPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener()
		{
			@Override
			public void selecting(int id, String text)
			{
				callback(HANDLER_CODE_SELECTING, OnCalendarCallBack.CALL_TYPE_YEAR, id);
			}

			@Override
			public void endSelect(int id, String text)
			{
				if (!TextUtils.isEmpty(text))
				{
					mSeleteYear = id;
					// February's length depends on the year, so the day lists are rebuilt.
					cache.clear();
					changeDay(mMonthDataSource.get(mSeleteMonth));
					callback(HANDLER_CODE_END_SELECT, OnCalendarCallBack.CALL_TYPE_YEAR, id);
				}
			}
		});
		mMonthPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener()
		{

			@Override
			public void endSelect(int id, String text)
			{
				if (!TextUtils.isEmpty(text))
				{
					// changeDay takes the label text, so it works before mSeleteMonth is updated
					// on the next line.
					changeDay(text);
					mSeleteMonth = id;
					callback(HANDLER_CODE_END_SELECT, OnCalendarCallBack.CALL_TYPE_MONTH, id);
				}
			}

			@Override
			public void selecting(int id, String text)
			{
				callback(HANDLER_CODE_SELECTING, OnCalendarCallBack.CALL_TYPE_MONTH, id);
			}
		});
		mDatePicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener()
		{

			@Override
			public void selecting(int id, String text)
			{
				callback(HANDLER_CODE_SELECTING, OnCalendarCallBack.CALL_TYPE_DAY, id);
			}

			@Override
			public void endSelect(int id, String text)
			{
				if (!TextUtils.isEmpty(text))
				{
					mSeleteDate = id;
					callback(HANDLER_CODE_END_SELECT, OnCalendarCallBack.CALL_TYPE_DAY, id);
				}
			}
		});

		mWeatherPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener()
		{
			@Override
			public void selecting(int id, String text)
			{
				callback(HANDLER_CODE_SELECTING, OnCalendarCallBack.CALL_TYPE_WEARTH, id);
			}

			@Override
			public void endSelect(int id, String text)
			{
				if (!TextUtils.isEmpty(text))
				{
					mSelectWeather = id;
					callback(HANDLER_CODE_END_SELECT, OnCalendarCallBack.CALL_TYPE_WEARTH, id);
				}
			}
		});
		// A weather list given earlier through setWeatherDataSource is applied now that the wheel
		// exists; with none, the wheel is hidden.
		if (!CollectionUtil.isEmpty(weatherList))
		{
			mWeatherPicker.setData(weatherList);
			mWeatherPicker.setDefault(mSelectWeather);
		}
		mWeatherPicker.setVisibility(CollectionUtil.isEmpty(weatherList) ? View.GONE : View.VISIBLE);

		// Seeds the cache with January's days, matching the initial month index 0.
		ArrayList<String> list = getDays(1);
		cache.put(mMonthDataSource.get(mSeleteMonth), list);
		mDatePicker.setData(list);
		mDatePicker.setDefault(mSelectWeather);
	}

	public void setWeatherDataSource(List<String> weatherList)
	{
		this.weatherList = weatherList;
		mWeatherPicker.setVisibility(CollectionUtil.isEmpty(weatherList) ? View.GONE : View.VISIBLE);
		mWeatherPicker.setData(weatherList);
		mWeatherPicker.setDefault(mSelectWeather);
	}

	/**
	 * Copies the array into a new list and delegates to setWeatherDataSource.
	 */
	public void setWeahterDataSource(String[] weatherArrays)
	{
		List<String> weatherList = new ArrayList<String>();
		for (String weather : weatherArrays)
		{
			weatherList.add(weather);
		}
		setWeatherDataSource(weatherList);
	}

	private List<String> resetDayDataSource(String month)
	{
		List<String> list;
		// A cached entry is reused only if it is present and non-empty; otherwise the list is
		// built from the number in the label, for example "11月" parses to 11.
		if (cache.containsKey(month) && cache.get(month) != null && cache.get(month).size() != 0)
		{
			list = cache.get(month);
		} else
		{
			list = getDays(Integer.parseInt(month.replace(mMonthSuffix, "")));
			cache.put(month, list);
		}
		return list;
	}

	/**
	 * @return the mSeleteYear
	 */
	public  int getChooseYear()
	{
		return mSeleteYear;
	}

	/**
	 * @return the mSeleteMonth
	 */
	public  int getChooseMonth()
	{
		return mSeleteMonth;
	}

	/**
	 * @return the mSeleteDate
	 */
	public  int getChooseDate()
	{
		return mSeleteDate;
	}

	/**
	 * @return the mSelectWeather
	 */
	public  int getChooseWeather()
	{
		return mSelectWeather;
	}

	/**
	 * Returns the labels from "1日" up to the month's actual length in the selected year, or null
	 * if building the list throws, for example when a label cannot be parsed.
	 */
	private ArrayList<String> getDays(int month)
	{
		ArrayList<String> list = null;
		try
		{
			Calendar aCalendar = Calendar.getInstance(Locale.CHINA);
			// The first of the month, so that today's day cannot run over into the next month.
			aCalendar.set(Calendar.DATE, 1);

			list = new ArrayList<String>();
			// Index 0 is the current year, so the calendar keeps its own year.
			if (mSeleteYear == 0)
			{
				aCalendar.set(Calendar.YEAR, aCalendar.get(Calendar.YEAR));
			} else
			{
				aCalendar.set(Calendar.YEAR, Integer.parseInt(mYearDataSource.get(mSeleteYear).replace(mYearSuffix, "")));
			}
			// Calendar months are zero-based, so month 2 becomes 1.
			aCalendar.set(Calendar.MONTH, month - 1);
			int day = aCalendar.getActualMaximum(Calendar.DATE);
			for (int i = 1; i <= day; i++)
			{
				list.add(i + mDaySuffix);
			}
		} catch (Exception e)
		{
			list = null;
		}
		return list;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case HANDLER_CODE_END_SELECT:
			if (mListener != null)
				mListener.endSelect(msg.arg1, msg.arg2);
			break;
		case HANDLER_CODE_SELECTING:
			if (mListener != null)
				mListener.selecting(msg.arg1, msg.arg2);
			break;
		}
		// Every message is reported as handled, including unknown codes.
		return true;
	}

	/**
	 * type is one of the CALL_TYPE constants and id is the index within that wheel's data source.
	 */
	public static interface OnCalendarCallBack
	{
		public final int CALL_TYPE_YEAR = 0;
		public final int CALL_TYPE_MONTH = 1;
		public final int CALL_TYPE_DAY = 2;
		public final int CALL_TYPE_WEARTH = 3;

		public void endSelect(int type, int id);

		public void selecting(int type, int id);
	}
}
