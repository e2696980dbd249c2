/*
 * Hosts one list of tax items, picked by the item type set in initialize, and rebuilds its
 * TaxItemsAdapter whenever the calculator loads items of that type. initialize must be called
 * before the view is created, since onCreateView loads the list for mItemType. Edits from the
 * adapter go to TaxCalculator.handleItemValueChanged, which decides whether the edited row is
 * redrawn, and every calculation rebinds the whole list.
 */
package com.cydaren.incometax

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 *
 * A fragment containing Income tax calculations page, items.
 */
class TaxItemsFragment : Fragment(),
    TaxCalculator.OnCalculateListener,
    TaxCalculator.OnLoadItemsListener,
    ParamItem.OnParamChangeListener {

    companion object {
        const val TAG = "TaxCalculator"
    }

    private var mItemType: Int = 0
    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: TaxItemsAdapter? = null
    private lateinit var mLayoutManager: LinearLayoutManager

    /**
     * Registers for loads of this item type and for calculations, and returns the fragment so
     * creation and setup can be chained.
     */
    fun initialize(calculator: TaxCalculator, itemType: Int): TaxItemsFragment {
        mItemType = itemType
        calculator.setOnLoadItemsListener(itemType, this)
        calculator.addOnCalculateListener(this)
        return this
    }
    /**
     * Values anywhere in the list may change after a calculation, so every row is rebound.
     */
    override fun onCalculate() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_param_list, container, false)
        view.tag = TAG
        mRecyclerView = view.findViewById(R.id.paramList)
        mLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = mLayoutManager
        onLoadItems(mItemType)
        return view
    }
    // Start bind data to TaxItemsAdapter depend on 'itemType'
    override fun onLoadItems(itemType: Int) {
        // Loads meant for other item types, or arriving while the fragment is detached or has no
        // view yet, are ignored; onCreateView loads the list then.
        if (itemType == mItemType && activity != null && ::mRecyclerView.isInitialized) {
            // A new adapter is built over the current item list on every load, replacing the
            // previous one along with its focus state.
            val activity = requireActivity()
            val paramItems = TaxCalculator.getItemList(mItemType)
            mAdapter = TaxItemsAdapter(
                activity,
                paramItems
            ).apply {
                mRecyclerView.adapter = this
                setOnParamChangeListener(this@TaxItemsFragment)
            }
        }
    }

    /**
     * The position is a row index from the adapter; the row is redrawn only when the calculator
     * returns true.
     */
    override fun onParamChange(position: Int, item: ParamItem<*>) {
        Log.d(TAG, "Changed postion: ${position}")
        if (TaxCalculator.handleItemValueChanged(
                mItemType,
                position
            )
        ) mAdapter?.notifyItemChanged(position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        TaxCalculator.removeOnCalculateListener(this)
        super.onDestroy()
    }

}
