/*
 * Holds an Animation and an AnimationListener in two public fields, both null until assigned.
 */
package com.cyverio.android.model;

import android.view.animation.Animation;

public class AnimationQueueModel
{
	public Animation mAnim;
	public Animation.AnimationListener listener;
}
