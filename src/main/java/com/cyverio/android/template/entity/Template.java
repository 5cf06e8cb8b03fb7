/*
 * Root of a parsed template page: it takes its size and scale from the TemplateContext and builds
 * its child elements from a plist map. loadXML turns the background info into a colour or image
 * plus a list of front backgrounds, and the photo info into photo slots. It puts the sticker,
 * text, date, price and tape info into one shared mStickers list, in that order. setContext and
 * recycle pass down to the base element and to every child, so a context change or teardown
 * reaches the whole tree.
 */
package com.cyverio.android.template.entity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyverio.android.template.parser.TemplateColorParser;
import com.cyverio.android.template.parser.XMLArray;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Template extends TemplateElement implements Serializable {

	private static final long serialVersionUID = 536345422622334951L;
	private List<TemplatePhotoElement> mPhotos;
	private List<TemplateOutlinkElement> mFrontBgs;
	/**
	 * Holds stickers, texts, dates, prices and tapes together, appended in that order.
	 */
	private List<TemplateElement> mStickers;
	private String mName;

	public Template(TemplateContext context) {
		super(context);
	}

	public Template(XMLMap xml, TemplateContext context) {
		this(context);
		// The root covers the whole template area at the context's pixel scale, with its origin at
		// 0, 0.
		mHeight = context.getTemplateHeight();
		mWidth = context.getTemplateWidth();
		mScale = context.getPixelScale();
		mX = 0;
		mY = 0;
		loadXML(xml);
	}

	@Override
	public void setContext(TemplateContext context) {
		// Each child takes the new context as well. The lists are null until loadXML has run,
		// hence the checks.
		super.setContext(context);
		if (mFrontBgs != null) {
			for (TemplateOutlinkElement e : mFrontBgs) {
				e.setContext(context);
			}
		}

		if (mStickers != null) {
			for (TemplateElement e : mStickers) {
				e.setContext(context);
			}
		}

		if (mPhotos != null) {
			for (TemplatePhotoElement e : mPhotos) {
				e.setContext(context);
			}
		}
	}

	public void loadXML(XMLMap xml) {
		// bgInfo and photoInfo must be present, while frontBgInfo, stickerInfo, textInfo,
		// dateInfo, priceInfo and tapeInfo may be absent.
		XMLMap bgInfo = xml.getMap("bgInfo");
		XMLMap photoInfo;
		XMLArray photos;

		String bgImageName = bgInfo.getString("image");
		String bgColor = bgInfo.getString("mainColor");
		// A non-empty mainColor wins over an image name; with neither, mImage keeps whatever it
		// held before.
		if (bgColor != null && bgColor.length() > 0) {
			int colorValue = TemplateColorParser.parseColor(bgColor);
			mImage = new TemplateImage(colorValue, mContext);
		} else if (bgImageName != null) {
			mImage = new TemplateImage(bgImageName, mContext);
		}

		// Lists are created fresh on every call, so a second call replaces the children rather
		// than adding to them.
		mFrontBgs = new ArrayList<TemplateOutlinkElement>();
		XMLArray frontBgs = bgInfo.getArray("frontBgInfo");
		if (frontBgs != null) {
			for (int i = 0; i < frontBgs.size(); i++) {
				try {
					XMLMap frontBg = (XMLMap) frontBgs.get(i);
					TemplateOutlinkElement frontBgE = new TemplateOutlinkElement(
							frontBg, frontBg.getString("frontBgName"), mContext);
					mFrontBgs.add(frontBgE);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		mPhotos = new ArrayList<TemplatePhotoElement>();
		photos = xml.getArray("photoInfo");
		for (int i = 0; i < photos.size(); i++) {
			try {
				photoInfo = (XMLMap) photos.get(i);
				TemplatePhotoElement pe = new TemplatePhotoElement(photoInfo,
						mContext);
				mPhotos.add(pe);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		// Texts, dates, prices and tapes are appended after the stickers, so later loops add to
		// the end of this same list.
		mStickers = new ArrayList<TemplateElement>();

		XMLArray stickers = xml.getArray("stickerInfo");
		if (stickers != null) {
			for (int i = 0; i < stickers.size(); i++) {
				try {
					XMLMap stickerInfo = (XMLMap) stickers.get(i);
					TemplateStickerElement se = new TemplateStickerElement(
							stickerInfo, mContext);
					mStickers.add(se);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		XMLArray texts = xml.getArray("textInfo");
		if (texts != null) {
			for (int i = 0; i < texts.size(); i++) {
				try {
					XMLMap textInfo = (XMLMap) texts.get(i);
					TemplateTextElement te = new TemplateTextElement(textInfo,
							mContext);
					mStickers.add(te);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		XMLArray dates = xml.getArray("dateInfo");
		if (dates != null) {
			for (int i = 0; i < dates.size(); i++) {
				try {
					XMLMap dateInfo = (XMLMap) dates.get(i);
					TemplateDateElement de = new TemplateDateElement(dateInfo,
							mContext);
					mStickers.add(de);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		XMLArray prices = xml.getArray("priceInfo");
		if (prices != null) {
			for (int i = 0; i < prices.size(); i++) {
				try {
					XMLMap priceInfo = (XMLMap) prices.get(i);
					TemplatePriceElement pe = new TemplatePriceElement(
							priceInfo, mContext);
					mStickers.add(pe);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		XMLArray tapes = xml.getArray("tapeInfo");
		if (tapes != null) {
			for (int i = 0; i < tapes.size(); i++) {
				try {
					XMLMap tapeInfo = (XMLMap) tapes.get(i);
					TemplateTapeElement tt = new TemplateTapeElement(tapeInfo,
							mContext);
					mStickers.add(tt);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public ElementView createView() {
		return null;
	}

	public List<TemplatePhotoElement> getPhotos() {
		return mPhotos;
	}

	public List<TemplateOutlinkElement> getFrontBackgrounds() {
		return mFrontBgs;
	}

	public List<TemplateElement> getStickers() {
		return mStickers;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Wraps the background bitmap and tiles it in both directions, so a small pattern fills the
	 * whole area. It requires that loadXML set mImage, which happens only when bgInfo had a colour
	 * or an image name. Each call makes a new drawable.
	 */
	public Drawable getBackgroundDrawable() {
		BitmapDrawable bgDrawable = new BitmapDrawable(mContext.getContext()
				.getResources(), mImage.getBitmap());
		bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return bgDrawable;
	}

	@Override
	public void recycle() {
		// The base element goes first, then front backgrounds, stickers and photos, each
		// null-checked because the lists exist only after loadXML.
		super.recycle();

		if (mFrontBgs != null) {
			for (TemplateOutlinkElement e : mFrontBgs) {
				e.recycle();
			}
		}

		if (mStickers != null) {
			for (TemplateElement e : mStickers) {
				e.recycle();
			}
		}

		if (mPhotos != null) {
			for (TemplatePhotoElement e : mPhotos) {
				e.recycle();
			}
		}
	}
}
