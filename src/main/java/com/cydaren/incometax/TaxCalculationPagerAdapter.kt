/*
 * Feeds a three-page ViewPager2 with TaxItemsFragment pages for income, deductions and the result.
 * All three pages share the one TaxCalculator passed in.
 */
package com.cydaren.incometax

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class TaxCalculationPagerAdapter(private val mContext: FragmentActivity, private val mTaxCalculator: TaxCalculator): FragmentStateAdapter(
    mContext) {
    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> TaxItemsFragment().initialize(mTaxCalculator, ITEM_TYPE_INCOME)
            1 -> TaxItemsFragment().initialize(mTaxCalculator, ITEM_TYPE_DEDUCT)
            // Any position outside 0 to 2 falls back to the income page.
            2 -> TaxItemsFragment().initialize(mTaxCalculator, ITEM_TYPE_RESULT)
            else -> TaxItemsFragment().initialize(mTaxCalculator, ITEM_TYPE_INCOME)
        }
    }
}
