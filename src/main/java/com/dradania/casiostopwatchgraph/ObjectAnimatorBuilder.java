package com.dradania.casiostopwatchgraph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 一つのViewのプロパティアニメーションをまとめて組み立てる
 * <p>
 * Every animation added runs from the start of the built set after its own delay, so the order of
 * a run comes from the delays. An animation of duration 0 sets its end value when its delay is
 * over; at delay 0 it sets the starting value of a property.
 */
public class ObjectAnimatorBuilder {

    /**
     * 値の変化の仕方
     */
    public enum Easing {
        LINEAR,
        EASE_OUT,
    }

    private final View mTarget;
    private final List<Animator> mAnimators = new ArrayList<>();

    /**
     * @param target アニメーションするView（プロパティはそのsetterで設定される）
     */
    public ObjectAnimatorBuilder(View target) {
        mTarget = target;
    }

    /**
     * フェードイン（alpha 0→1）を追加
     *
     * @param startDelay 開始までの時間(msec)
     * @param duration   時間(msec)
     * @param easing     変化の仕方
     */
    public void addFadeInAnimation(int startDelay, int duration, Easing easing) {
        addFloatAnimation(startDelay, duration, easing, "alpha", 0f, 1f);
    }

    /**
     * floatプロパティのアニメーションを追加
     *
     * @param startDelay   開始までの時間(msec)
     * @param duration     時間(msec)
     * @param easing       変化の仕方
     * @param propertyName プロパティ名（set + 先頭大文字の名前のsetterを呼ぶ）
     * @param from         開始値
     * @param to           終了値
     */
    public void addFloatAnimation(int startDelay, int duration, Easing easing, String propertyName, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mTarget, propertyName, from, to);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.setInterpolator(getInterpolator(easing));
        mAnimators.add(animator);
    }

    /**
     * 追加したアニメーションを同時に開始するAnimatorを組み立てる
     *
     * @return Animator
     */
    public Animator build() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(mAnimators);
        return set;
    }

    private static TimeInterpolator getInterpolator(Easing easing) {
        switch (easing) {
            case EASE_OUT:
                return new DecelerateInterpolator();
            case LINEAR:
            default:
                return new LinearInterpolator();
        }
    }
}
