/*
 * Holds the views of the tax calculator screen: inflate builds the layout without a parent and
 * looks up each child once by its id, and getRoot returns the top view that the caller sets as the
 * activity's content.
 */
package com.cydaren.incometax.databinding;

import android.view.LayoutInflater;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.cydaren.incometax.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

/** View binding of res/layout/activity_tax_calculator.xml, as the build tools generate it. */
public final class ActivityTaxCalculatorBinding {
    private final CoordinatorLayout rootView;
    public final CoordinatorLayout rootLayout;
    public final AppBarLayout appBar;
    public final Toolbar mainToolbar;
    public final TabLayout tabs;
    public final ViewPager2 viewPager;
    public final BottomNavigationView bottomBar;

    private ActivityTaxCalculatorBinding(CoordinatorLayout rootView) {
        this.rootView = rootView;
        // The root is the coordinator itself, so rootLayout and getRoot refer to the same view.
        this.rootLayout = rootView;
        this.appBar = rootView.findViewById(R.id.app_bar);
        this.mainToolbar = rootView.findViewById(R.id.main_toolbar);
        this.tabs = rootView.findViewById(R.id.tabs);
        this.viewPager = rootView.findViewById(R.id.view_pager);
        this.bottomBar = rootView.findViewById(R.id.bottom_bar);
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityTaxCalculatorBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the inflated root comes back unattached; the cast
        // requires the layout's top element to be a CoordinatorLayout.
        return new ActivityTaxCalculatorBinding(
                (CoordinatorLayout) inflater.inflate(R.layout.activity_tax_calculator, null, false));
    }
}
