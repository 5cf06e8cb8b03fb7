/*
 * Plays a list of view animations one after another on a single view. start resets the index to
 * zero and runs the first item. startAnim passes the model's start and repeat callbacks on, starts
 * the animation and posts a delayed message timed by the animation's duration. When that message
 * arrives, the handler reports the end, advances the index and starts the next item or reopens the
 * queue. isTryAgain blocks a second start while a run is going, and cancel drops the pending
 * message and reopens the queue.
 */
package com.cyverio.android.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import com.cyverio.android.model.AnimationQueueModel;

import java.util.List;

/**
 * Desc:		简单的动画队列
 */

public class AnimationQueue {

    private List<AnimationQueueModel> list;
    private View view;
    private Animation mAnim;
    private int mCurrentItem;
    private AnimationQueueModel mAnimationQueueModel;
    private boolean isTryAgain = true;//当前动画队列执行完毕 或者被中断 这时允许再次开始执行动画

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        // The end is timed by the delayed message rather than by the Animation's own end callback,
        // so the model's listener receives null instead of the animation.
        public void handleMessage(Message msg) {
            if(mAnimationQueueModel.listener != null){
                mAnimationQueueModel.listener.onAnimationEnd(null);
            }
            mCurrentItem++;
            if(list.size() > mCurrentItem){
                startAnim(list.get(mCurrentItem));
            }else {
                // After the last item the run is over and start is accepted again.
                isTryAgain = true;
            }
        };
    };


    public void setAnimList(List<AnimationQueueModel> list) {
        this.list = list;
    }

    public void start(View view){
        // While a run is in progress the call is ignored, so two chains cannot advance the same
        // index.
        if(list != null && list.size() > 0 && isTryAgain){
            mCurrentItem = 0;
            this.view = view;
            startAnim(list.get(mCurrentItem));
            isTryAgain = false;
        }
    }

    private void startAnim(final AnimationQueueModel model){
        mAnim = model.mAnim;
        mAnimationQueueModel = model;
        mAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if(model.listener != null){
                    model.listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if(model.listener != null){
                    model.listener.onAnimationRepeat(animation);
                }
            }

            // Left empty because the handler message drives the next step.
            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // Removes any animation still attached so the new one starts from its own beginning.
        view.clearAnimation();
        view.startAnimation(mAnim);

        // For example, a 300 ms animation brings the handler in 300 ms later; cancel relies on
        // this message having code 1.
        mHandler.sendEmptyMessageDelayed(1, mAnim.getDuration());
    }

    public void cancel(){
        // Dropping the pending step is what stops the chain, since nothing else advances the
        // index.
        mHandler.removeMessages(1);
        if(mAnim != null){
            mAnim.setAnimationListener(null);
            mAnim.cancel();
        }
        if(view != null){
            view.clearAnimation();
        }
        isTryAgain = true;
    }
}
