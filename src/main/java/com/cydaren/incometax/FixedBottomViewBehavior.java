/*
 * Works as a CoordinatorLayout behaviour that keeps its child pinned to the bottom of the parent.
 * Whenever a sibling ViewPager changes, the child is moved to the bottom edge. The pager then gets
 * bottom padding equal to the child's height, so its last content is not hidden under the child.
 */
package com.cydaren.incometax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Help bottom global add view fix bottom and following ViewPager.
 */

public class FixedBottomViewBehavior extends CoordinatorLayout.Behavior<View> {

    public FixedBottomViewBehavior() {
    }

    public FixedBottomViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only ViewPager siblings trigger onDependentViewChanged.
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Heights are only meaningful after layout, so nothing moves before the parent is laid
        // out.
        if (ViewCompat.isLaidOut(parent)) {

            // For example, a 1920 px parent and a 150 px child put the child's top at y = 1770.
            child.setY(parent.getHeight() - child.getHeight());
            dependency.setPadding(dependency.getPaddingLeft(),dependency.getPaddingTop(),dependency.getPaddingRight(),child.getHeight());
        }
        return false;
    }
}
