/*
 * Shows web pages with a horizontal progress bar pinned to the top edge of the visible area. The
 * constructor adds the bar as a hidden child, full width and 3 dp high. The chrome client then
 * shows the bar and sets its value while progress is below 100, and hides it at 100.
 * onScrollChanged moves the bar's absolute position to the scroll offset, so it stays at the top
 * of what is on screen rather than at the top of the page.
 */
package com.cyverio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin progress bar along its top edge. The bar follows the page's loading progress
 * and disappears once the page has loaded. Links open inside the view.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

    private static final int PROGRESS_HEIGHT_DIP = 3;

    private ProgressBar mProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // This matches the progress reported to onProgressChanged, which runs from 0 to 100.
        mProgressBar.setMax(100);
        // The 3 dp are converted to pixels with the screen density, for example 3 px at density 1
        // and 9 px at density 3, and the cast truncates any fraction.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PROGRESS_HEIGHT_DIP,
                getResources().getDisplayMetrics());
        // WebView is an AbsoluteLayout, so its children take absolute params; x and y start at 0,
        // the page's top left.
        mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
                height, 0, 0));
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar);

        // The feedback form is an ordinary web page that needs scripts.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true tells the WebView the URL is handled, because loadUrl above has
                // already loaded it in this same view.
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Using >= rather than == hides the bar for any value at or above the maximum.
                if (newProgress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setProgress(newProgress);
                }
                // The superclass call keeps WebChromeClient's own handling after the bar is
                // updated.
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Keeps the bar on the visible top edge while the page scrolls under it.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
        // l and t are the new scroll offsets in pixels, so a page scrolled down by 500 px puts the
        // bar at y 500, the top of what is visible.
        params.x = l;
        params.y = t;
        // Setting the params again makes the changed position take effect in the next layout.
        mProgressBar.setLayoutParams(params);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
