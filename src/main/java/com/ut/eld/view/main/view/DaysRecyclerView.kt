/*
 * A horizontally scrolling RecyclerView shows one item per EldDay. Its adapter holds the list and
 * the selected date key. refresh replaces both without scrolling. select changes only the key and
 * scrolls to it when that key is in the list. Taps go through the adapter, which moves the check
 * mark before telling the listener.
 */
package com.ut.eld.view.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import viewbinding.ItemDayBinding

/** The horizontal strip of days; one item per HOS value, the selected day checked. */
class DaysRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * Public, so callers can reach the adapter directly; it is created together with the view.
     */
    val daysAdapter = DaysAdapter()

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = daysAdapter
    }

    fun setListener(listener: OnHosValuesSelectedListener?) {
        daysAdapter.listener = listener
    }

    /** Keeps the scroll position (restored after recreation); [select] brings a day into view. */
    fun refresh(days: List<EldDay>, selectedDayKey: String) {
        daysAdapter.submit(days, selectedDayKey)
    }

    fun select(dateKey: String) {
        daysAdapter.select(dateKey)
        val position = daysAdapter.selectedPosition()
        // indexOfFirst gives -1 for an unknown key, and that value fails this test. An absent key
        // then clears every check without scrolling.
        if (daysAdapter.isValidPosition(position)) scrollToPosition(position)
    }
}

class DaysAdapter : RecyclerView.Adapter<DaysAdapter.DayHolder>() {

    var listener: OnHosValuesSelectedListener? = null
    private var days: List<EldDay> = emptyList()
    private var selectedKey = ""

    fun isValidPosition(position: Int) = position in days.indices

    fun selectedPosition() = days.indexOfFirst { it.dateKey == selectedKey }

    fun submit(days: List<EldDay>, selectedKey: String) {
        this.days = days
        this.selectedKey = selectedKey
        // Every submit and select rebinds all items; there is no diffing.
        notifyDataSetChanged()
    }

    fun select(dateKey: String) {
        selectedKey = dateKey
        notifyDataSetChanged()
    }

    override fun getItemCount() = days.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DayHolder(ItemDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        val day = days[position]
        with(holder.binding) {
            tvDate.text = day.displayDate
            tvWorkedTotal.text = day.workedTotal
            // The alert shows on days not yet completed.
            ivAlert.visibility = if (day.isCompleted) View.GONE else View.VISIBLE
            // At most one item matches the key, so at most one item is checked.
            root.isChecked = day.dateKey == selectedKey
            root.setOnClickListener {
                // The selection moves first, so the check mark updates even when no listener is
                // set.
                select(day.dateKey)
                listener?.onHosValuesSelected(day)
            }
        }
    }

    class DayHolder(val binding: ItemDayBinding) : RecyclerView.ViewHolder(binding.root)
}
