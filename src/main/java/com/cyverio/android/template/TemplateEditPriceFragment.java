/*
 * Edits a price element: the user types the price text and picks a price icon from a row of
 * buttons. setElement must be called before onStart, which sizes and styles the image, icon text
 * and input from the element. Icon choices are written to the element at once, while the typed
 * text is written only when the fragment hides. Keyboard height changes reach
 * setMarginBottomOfButtons and are applied to the button row through a Handler.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.template.entity.TemplatePriceElement;
import com.cyverio.android.util.FontManager;
import com.cyverio.android.util.SoftKeyboardUtil;

public class TemplateEditPriceFragment extends TemplateEditBlurBackgroundFragment implements View.OnClickListener,
        Handler.Callback {

    private LinearLayout mTextLayout;
    private TextView mTextView;
    private EditText mEditText;
    private ImageView mImageView;
    private Button[] mButtons;
    private TemplatePriceElement mElement;

    private int mTextSize;
    private int mIconIndex;
    private String mDefaultText;
    private LinearLayout mButtonsGroup;
    private Handler mHandler;

    @Override
    public void performHideAnimation() {
        // The typed text is committed only here, so every exit path that calls this, including
        // back, keeps the edit.
        mElement.setDefaultText(mEditText.getText().toString());
        if (mDelegate != null) {
            // No animation runs, so the result (always 0) and the finished hide are reported back
            // to back.
            mDelegate.onTemplateEditFragmentResult(this, 0);
            mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
        }
    }

    @Override
    public void performShowAnimatoin() {
        SoftKeyboardUtil.show(getActivity(), mEditText);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * Must be called before onStart, which dereferences mElement. The icon index and default text
     * are copied into working fields that onClick and onStart use.
     */
    public void setElement(TemplatePriceElement element) {
        mTextSize = element.getTextSize();
        mElement = element;
        mIconIndex = element.getIconIndex();
        mDefaultText = element.getDefaultText();
    }

    public TemplatePriceElement getElement() {
        return mElement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler(Callback) binds to the looper of the thread calling onCreate, the main thread
        // for fragment callbacks, so handleMessage runs there.
        mHandler = new Handler(this);
    }

    @Override
    public void onStart() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageView.getLayoutParams();
        params.width = mElement.getWidth();
        params.height = mElement.getHeight();
        mImageView.requestLayout();
        ViewGroup.MarginLayoutParams textLayoutParams = (ViewGroup.MarginLayoutParams) mTextLayout.getLayoutParams();
        textLayoutParams.width = mElement.getWidth();
        textLayoutParams.height = mElement.getHeight();
        textLayoutParams.leftMargin = mElement.getTextX();
        // Centres the text row on the text line. Example: textY 100, textHeight 40, height 60
        // gives 100 + 20 - 30 = 90 as the top margin.
        textLayoutParams.topMargin = mElement.getTextY() + mElement.getTextHeight() / 2 - mElement.getHeight() / 2;
        mTextLayout.requestLayout();
        mImageView.setImageBitmap(mElement.getImage().getBitmap());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTextView.setTextColor(mElement.getTextColor());
        mTextView.setTypeface(FontManager.getTypeface(getActivity(), mElement.getFontName()));
        mTextView.setText(TemplateBasicData.getPriceIcon(mIconIndex));
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mEditText.setTextColor(mElement.getTextColor());
        mEditText.setTypeface(FontManager.getTypeface(getActivity(), mElement.getFontName()));
        mEditText.setText(mDefaultText);
        // The views are configured before super.onStart runs.
        super.onStart();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String from) {
        View view = inflater.inflate(R.layout.template_edit_price, container, false);
        mButtonsGroup = view.findViewById(R.id.linearLayout_priceText);
        // Buttons sit at the even child indices with one other child between each pair, so n
        // children hold (n + 1) / 2 buttons. Example: 5 children give 3 buttons at indices 0, 2
        // and 4.
        mButtons = new Button[(mButtonsGroup.getChildCount() + 1) / 2];
        for (int i = 0; i < mButtons.length; i++) {
            Button button = (Button) mButtonsGroup.getChildAt(i * 2);
            button.setText(TemplateBasicData.getPriceText(i));
            button.setOnClickListener(this);
            mButtons[i] = button;
        }

        mEditText = view.findViewById(R.id.editText);
        mImageView = view.findViewById(R.id.imageView);
        mTextLayout = view.findViewById(R.id.linearLayout_text);
        mTextView = view.findViewById(R.id.textView);

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch it receives.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes this editor and reports the key as handled.
        performHideAnimation();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Reverses the even-index layout: the child at index 4 gives icon index 2.
        mIconIndex = mButtonsGroup.indexOfChild(v) / 2;
        mElement.setIconIndex(mIconIndex);
        mTextView.setText(TemplateBasicData.getPriceIcon(mIconIndex));
    }

    /**
     * A positive margin raises the button row. Zero or a negative value is taken as the keyboard
     * going away, and closes the editor as back does, which also commits the text.
     */
    public void setMarginBottomOfButtons(int margin) {
        if (margin > 0) {
            // The margin travels as the message's what field and is applied in handleMessage.
            mHandler.sendEmptyMessage(margin);
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The cast assumes the button row sits in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mButtonsGroup.getLayoutParams();
        params.bottomMargin = msg.what;
        mButtonsGroup.requestLayout();
        return true;
    }

}
