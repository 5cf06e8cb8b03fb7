/*
 * Edits a text element's content, font and colour in a resizing edit box with a bottom bar of
 * input, font, colour and done buttons. mStatus records which panel is open (keyboard, font list
 * or colour grid) and decides whether keyboard margin changes move the bar and whether back is
 * handled. Font and colour picks go into working fields and onto the edit box only; done copies
 * text, font and colour into the element and reports RESULT_OK. The element is saved in the
 * instance state and restored in onCreate, and margin changes are applied on the main thread
 * through mHandler.
 */
package com.cyverio.android.template;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplateTextElement;
import com.cyverio.android.template.parser.TemplateColorParser;
import com.cyverio.android.template.widget.AutoAjustSizeEditText;
import com.cyverio.android.util.FontManager;
import com.cyverio.android.util.SoftKeyboardUtil;

import java.util.List;

public class TemplateEditTextFragment extends TemplateEditBlurBackgroundFragment
        implements View.OnClickListener, Handler.Callback, AdapterView.OnItemClickListener {

    private static final String TAG = TemplateEditTextFragment.class.getSimpleName();

    /**
     * Sent to the delegate when done is pressed.
     */
    public static final int RESULT_OK = 1;

    private AutoAjustSizeEditText mEditText;
    private ViewGroup mInputTypeViewGroup;
    private Button mInputButton;
    private Button mTextFontButton;
    private Button mTextColorButton;
    private Button mDoneButton;
    private GridView mTextColorGridView;
    private ListView mTextFontListView;

    private TemplateTextElement mElement;
    private List<String> mFonts;
    private int mTextColor;
    private int[] mColors;
    private String mFontName;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(this);
        // Restores the element saved under the same "element" key in onSaveInstanceState, with
        // its colour and font as the working values.
        if (savedInstanceState != null) {
            setElement((TemplateTextElement) savedInstanceState.getSerializable("element"));
        }
        // Loaded once. FontAdapter and ColorAdapter report these sizes, so list positions index
        // straight into mFonts and mColors.
        mFonts = FontManager.getInstance(getActivity()).getTypefaces();
        mColors = TemplateColorParser.getInstance(getActivity()).getColors();
    }

    /**
     * Must be called before onStart. Copies colour and font into working fields, which the pickers
     * change without touching the element until done.
     */
    public void setElement(TemplateTextElement element) {
        mElement = element;
        mTextColor = element.getTextColor();
        mFontName = element.getFontName();
    }

    public TemplateTextElement getElement() {
        return mElement;
    }

    @Override
    public void onStart() {
        // Renders from the element's stored values and sizes the edit box to the element's width
        // and height before super.onStart.
        mEditText.setText(mElement.getText());
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mElement.getTextSize());
        mEditText.setTextColor(mElement.getTextColor());
        mEditText.setTypeface(FontManager.getTypeface(getActivity(), mElement.getFontName()));
        mEditText.setGravity(mElement.getTextGravity());
        ViewGroup.LayoutParams params = mEditText.getLayoutParams();
        params.width = mElement.getWidth();
        params.height = mElement.getHeight();
        mEditText.requestLayout();
        super.onStart();
    }

    /**
     * mStatus values: NONE means no keyboard or panel is open, INPUT means the keyboard is up, and
     * FONT and COLOR mean that picker panel is shown.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_INPUT = 1;
    private static final int STATUS_TEXT_FONT = 2;
    private static final int STATUS_TEXT_COLOR = 3;

    private int mStatus;


    private void showSoftKeyboard() {
        mStatus = STATUS_INPUT;
        SoftKeyboardUtil.show(getActivity(), mEditText);
    }

    private void hideSoftKeyboard() {
        SoftKeyboardUtil.hide(getActivity(), mEditText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_done:
                // This is the only place the working text, colour and font are written back to the
                // element.
                mElement.setText(mEditText.getText().toString());
                mElement.setTextColor(mTextColor);
                mElement.setFontName(mFontName);
                hideSoftKeyboard();
                if (mDelegate != null) {
                    mDelegate.onTemplateEditFragmentResult(this, RESULT_OK);
                }
                break;
            case R.id.button_input:
                // showSoftKeyboard also sets STATUS_INPUT, so this assignment only repeats it.
                mStatus = STATUS_INPUT;
                showSoftKeyboard();
                mTextColorGridView.setVisibility(View.GONE);
                mTextFontListView.setVisibility(View.GONE);
                break;
            case R.id.button_textFont:
                mStatus = STATUS_TEXT_FONT;
                hideSoftKeyboard();
                mTextColorGridView.setVisibility(View.GONE);
                mTextFontListView.setVisibility(View.VISIBLE);
                // Raises the bar 250 dp to sit above the picker panel. Example: at density 3 this
                // is 750 px.
                setMarginBottomOfButtons(DisplayUtil.dip2px(getActivity(), 250));
                break;
            case R.id.button_textColor:
                mStatus = STATUS_TEXT_COLOR;
                hideSoftKeyboard();
                mTextColorGridView.setVisibility(View.VISIBLE);
                mTextFontListView.setVisibility(View.GONE);
                setMarginBottomOfButtons(DisplayUtil.dip2px(getActivity(), 250));
                break;
            default:
                break;
        }
    }

    @Override
    public void performHideAnimation() {
        // No animation runs and nothing is written to the element, so leaving this way keeps the
        // element's old text, font and colour.
        if (mDelegate != null) {
            mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
        }
    }

    @Override
    public void performShowAnimatoin() {
        showSoftKeyboard();
        mEditText.setSelection(mEditText.getText().length());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch it receives.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("element", mElement);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A nonzero margin is always applied. Zero is applied only in INPUT or NONE, so a
     * keyboard-closed report of 0 while the font or colour panel is open leaves the bar raised
     * above the panel. Example: in STATUS_TEXT_FONT with margin 0 nothing happens, but
     * onBackPressed sets NONE first, so its 0 lowers the bar.
     */
    public void setMarginBottomOfButtons(int margin) {
        if (mStatus == STATUS_INPUT||mStatus==STATUS_NONE
                || margin != 0) {
            mHandler.sendEmptyMessage(margin);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The cast assumes the input bar sits in a FrameLayout. Applying a margin of 0 also ends
        // any open state.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mInputTypeViewGroup.getLayoutParams();
        params.bottomMargin = msg.what;
        mInputTypeViewGroup.requestLayout();
        if (msg.what == 0) {
            mStatus = STATUS_NONE;
        }
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String from) {
        View view = inflater.inflate(R.layout.template_edit_text, container, false);
        mEditText = view.findViewById(R.id.editText_editText);
        mInputTypeViewGroup = view.findViewById(R.id.linearLayout_inputType);
        mInputTypeViewGroup.getBackground().setAlpha(0xe5);
        mInputButton = view.findViewById(R.id.button_input);
        mTextFontButton = view.findViewById(R.id.button_textFont);
        mTextColorButton = view.findViewById(R.id.button_textColor);
        mDoneButton = view.findViewById(R.id.button_done);
        mTextColorGridView = view.findViewById(R.id.gridView);
        mTextFontListView = view.findViewById(R.id.listView);

        // Touching the edit box acts like pressing the input button, and returning false lets the
        // edit box still handle the touch itself.
        mEditText.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onClick(mInputButton);
                return false;
            }
        });

        mInputButton.setOnClickListener(this);
        mTextFontButton.setOnClickListener(this);
        mTextColorButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        mTextFontListView.setAdapter(new FontAdapter());
        mTextFontListView.setOnItemClickListener(this);
        mTextColorGridView.setAdapter(new ColorAdapter());
        mTextColorGridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Back first closes whichever keyboard or panel state is open and lowers the bar. It
        // returns false only when nothing is open, so the caller handles that back press.
        if (mStatus != STATUS_NONE) {
            mStatus = STATUS_NONE;
            mTextColorGridView.setVisibility(View.GONE);
            mTextFontListView.setVisibility(View.GONE);
            setMarginBottomOfButtons(0);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mTextFontListView) {
            // Changes only the working font and the preview; the element changes on done.
            mFontName = mFonts.get(position);
            mEditText.setTypeface(FontManager.getTypeface(getActivity(), mFontName));
            mEditText.refitText();
        } else if (parent == mTextColorGridView) {
            // Like the font, the chosen colour reaches the element only on done.
            mTextColor = mColors[position];
            mEditText.setTextColor(mTextColor);
        }
    }

    /**
     * Each row is the preview image for the font at the same position in mFonts.
     */
    private class FontAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return mFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.template_edit_text_font_item, parent, false);
            }
            // font preview images are the drawables font_preview_0, font_preview_1 and so on
            ((ImageView) convertView).setImageResource(getResources().getIdentifier(
                    "font_preview_" + position, "drawable", getActivity().getPackageName()));
            return convertView;
        }

    }

    private class ColorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mColors.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position only; onItemClick reads mColors directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is just a swatch filled with its palette colour.
            int color = mColors[position];
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.template_edit_text_color, parent, false);
            }
            convertView.setBackgroundColor(color);
            return convertView;
        }

    }

}
