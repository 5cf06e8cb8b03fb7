/*
 * Fades a view in or out by animating its alpha from 0 to 1 or from 1 to 0 over the given
 * milliseconds with an ObjectAnimator that starts at once. The forms without a listener pass null,
 * and a listener that is given is added before start so it sees every event.
 */
package com.cyverio.android.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimationUtil {

	
	public static void showAlpha(View view,long time){
		showAlpha(view,time,null);
	}
	
	public static void showAlpha(View view,long time,Animator.AnimatorListener listener){
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha",0, 1);
		if(listener != null){
			oa.addListener(listener);
		}
		oa.setDuration(time);
		oa.start();
	}
	
	public static void hideAlpha(View view,long time){
		hideAlpha(view,time,null);
	}
	public static void hideAlpha(View view,long time,Animator.AnimatorListener listener){
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha",1, 0);
		if(listener != null){
			oa.addListener(listener);
		}
		oa.setDuration(time);
		oa.start();
	}
}
