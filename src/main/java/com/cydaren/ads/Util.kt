/*
 * Helpers that size ad containers from the system display metrics, with every size given in dp and
 * converted through dp().
 */
package com.cydaren.ads

import android.content.res.Resources
import android.widget.RelativeLayout
import app.billing.DimenUtil.dp

fun calculateBannerHeight(): Int {
    val dm = Resources.getSystem().displayMetrics
    val w = dm.widthPixels

    // Because && binds tighter than ||, the result is 50 in landscape, at very wide widths, or
    // when the width is below both dp(728) and dp(600). Any other portrait width gets 90.
    return if (
        w > dm.heightPixels || w >= dp(1024) || w < dp(728) && w < dp(600)
    ) {
        50
    } else {
        90
    }
}

/**
 * Gives a fixed dp size centred in the parent; directionRule adds one more rule and defaults to
 * CENTER_VERTICAL.
 */
fun getAdLayoutParams(height:Int, width:Int, directionRule:Int=RelativeLayout.CENTER_VERTICAL) : RelativeLayout.LayoutParams {
    val params = RelativeLayout.LayoutParams(dp(width), dp(height))
    params.addRule(RelativeLayout.CENTER_IN_PARENT)
    params.addRule(directionRule)
    params.addRule(RelativeLayout.CENTER_HORIZONTAL)
    return params
}

/**
 * Spans the full parent width and only fixes the height in dp.
 */
fun getAdLayoutParams(height:Int) : RelativeLayout.LayoutParams {
    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(height))
    params.addRule(RelativeLayout.CENTER_IN_PARENT)
    params.addRule(RelativeLayout.CENTER_VERTICAL)
    params.addRule(RelativeLayout.CENTER_HORIZONTAL)
    return params
}
