/*
 * Shows a date, optionally followed by a weather label, as a text sticker. Each constructor lets
 * the superclass read the layout and, through the overridden hooks, the date format and weather
 * index; init() then stamps the current time and renders mText. setDate later replaces the date
 * and renders the text again. The plist key for the weather value is "weatherOrder", while JSON
 * uses "weatherIndex". The time itself is never written to JSON, so a restored element shows the
 * time at which it was rebuilt.
 */
package com.cyverio.android.template.entity;

import android.text.format.DateFormat;

import com.cyverio.android.template.TemplateBasicData;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.StringView;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDateElement extends TemplateLayoutableTextElement{

	private static final long serialVersionUID = -762605772021807208L;
	private String mDateFormat;
	private int mWeatherIndex;
	
	private long mTimeMillion;
	private Calendar mCalendar;
	/**
	 * Calendar fields; mMonth is zero-based as Calendar.MONTH returns it, so callers of setDate
	 * pass January as 0.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Must run after the super constructor, because createDateText needs mDateFormat, which the
	 * parsing hooks set during super().
	 */
	private void init(){
		mTimeMillion = System.currentTimeMillis();
		mCalendar = Calendar.getInstance(Locale.getDefault());
		mCalendar.setTimeInMillis(mTimeMillion);
		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		createDateText();
	}
	
	public int getYear(){
		return mYear;
	}
	
	public int getMonth(){
		return mMonth;
	}
	
	public int getDay(){
		return mDay;
	}
	
	public int getWeatherIndex(){
		return mWeatherIndex;
	}
	
	/**
	 * Calendar.set keeps the previous time of day, so only the date changes; e.g. setDate(2020, 0,
	 * 5, i) yields 5 January. The weather index is taken too because it is part of the rendered
	 * text.
	 */
	public void setDate(int year,int month,int day,int weathIndex){
		mYear = year;
		mMonth = month;
		mDay = day;
		mWeatherIndex = weathIndex;
		mCalendar.set(year, mMonth, mDay);
		mTimeMillion = mCalendar.getTimeInMillis();
		createDateText();
	}
	
	public TemplateDateElement(TemplateContext loader, String json, String name) throws JSONException {
		super(loader, json, name);
		init();
	}

	public TemplateDateElement(String outName, TemplateContext loader) {
		super(outName, loader);
		init();
	}

	public TemplateDateElement(XMLMap map, TemplateContext loader) {
		// The plist element name comes from the map's "dateName" entry.
		super(map, map.getString("dateName"), loader);
		init();
	}
	
	@Override
	protected void onParsedOutlinkMap(XMLMap outlinkMap,
			boolean loadImageFromContext) {
		super.onParsedOutlinkMap(outlinkMap, loadImageFromContext);
		mDateFormat = outlinkMap.getString("dateFormat");
		mWeatherIndex = outlinkMap.getInt("weatherOrder");
		// Keeps the text box at least as tall as the glyphs: height 20 with size 30 becomes 35.
		// This runs after the parent has laid out the box, so it corrects the final value.
		if(mTextHeight<mTextSize){
			mTextHeight += mTextSize/2;
		}
	}
	
	@Override
	protected void onCreateJson(JSONObject jsonObj) throws JSONException {
		super.onCreateJson(jsonObj);
		jsonObj.put("dateFormat", mDateFormat);
		jsonObj.put("weatherIndex", mWeatherIndex);
	}
	
	@Override
	protected void onParsedOutlinkJson(JSONObject jsonObj) {
		super.onParsedOutlinkJson(jsonObj);
		mDateFormat = jsonObj.optString("dateFormat");
		mWeatherIndex = jsonObj.optInt("weatherIndex");
	}
	
	private void createDateText(){
		// Without a format there is nothing to render, so mText is cleared; otherwise the
		// formatted time is followed by the string TemplateBasicData gives for the weather index.
		if(mDateFormat != null){
			mText = DateFormat.format(mDateFormat,mTimeMillion)+TemplateBasicData.getWeather(mWeatherIndex);
		}else{
			mText = null;
		}
	}

	public long getTimeMillion() {
		return mTimeMillion;
	}

	public String getDateFormat() {
		return mDateFormat;
	}
	
	@Override
	public ElementView createView() {
		StringView dateView = new StringView(this);
		dateView.setOriginLayoutParams(createLayoutParams());
		dateView.setFocusable(true);
		dateView.setRotationDegree(getRotation());
		dateView.setScale(getScale());
		dateView.setText(getText());
		dateView.setTextSize(getTextSize());
		dateView.setTextColor(getTextColor());
		dateView.setFontName(getFontName());
		dateView.setTextBounds(getTextX(), getTextY(), getTextWidth(), getTextHeight());
		TemplateImage image=getImage();
		// Only a sticker with a background image gets a bitmap; a text-only date draws its text
		// alone.
		if(image!=null){
			dateView.setBitmap(image.getBitmap());
		}
		return dateView;
	}

	@Override
	public void editElement() {
		// With no delegate set, an edit request is ignored.
		if(mDelegate!=null){
			mDelegate.editDate(this);
		}
	}
}
