/*
 * Wraps a horizontally scrolling list of days with left and right arrow buttons, inflating its
 * binding into itself when constructed. Each arrow scrolls the list one item past the completely
 * visible range. A scroll listener hides an arrow once no further day lies on its side. Arrow
 * visibility is saved into a custom SavedState and restored from it across instance-state round
 * trips. The days, selection by date key and the listener are passed straight through to the days
 * recycler.
 */
package com.ut.eld.view.main.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.room.HosValues
import viewbinding.HosHorizontalLayoutBinding

class HosHorizontalLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    Loggable {

    /**
     * The binding is inflated without a parent and then added as the only child, so its root sits
     * inside this FrameLayout.
     */
    internal val binding = HosHorizontalLayoutBinding.inflate(LayoutInflater.from(context)).also {
        addView(it.root)
    }

    /**
     * Scrolls only when the days adapter accepts the position, so a step past either end (for
     * example -1 from first position 0) is ignored rather than passed to the recycler.
     */
    private fun safeSmoothScroll(layout: HosHorizontalLayout, position: Int) {
        val adapter = layout.binding.daysRecycler.daysAdapter
        if (adapter.isValidPosition(position)) {
            layout.binding.daysRecycler.smoothScrollToPosition(position)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The cast requires the recycler to use a LinearLayoutManager; any other manager throws
        // here at inflation.
        val layoutManager = binding.daysRecycler.layoutManager as LinearLayoutManager
        // The last seen edge positions are captured by the scroll listener, so an arrow is updated
        // only when its edge changes; both start at 0.
        var firstVisiblePosition = 0
        var lastVisiblePosition = 0
        binding.arrowLeft.setOnClickListener {
            // Example: if items 3 to 6 are fully visible, the left arrow scrolls to 2 and the
            // right arrow to 7.
            safeSmoothScroll(this, layoutManager.findFirstCompletelyVisibleItemPosition() - 1)
        }
        binding.arrowRight.setOnClickListener {
            safeSmoothScroll(this, layoutManager.findLastCompletelyVisibleItemPosition() + 1)
        }

        // Shows an arrow only while there are more days to scroll to on its side
        binding.daysRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val first = layoutManager.findFirstCompletelyVisibleItemPosition()
                val last = layoutManager.findLastCompletelyVisibleItemPosition()
                if (first != firstVisiblePosition) {
                    firstVisiblePosition = first
                    // The left arrow shows whenever the first fully visible day is not item 0.
                    binding.arrowLeft.visibility = if (first > 0) VISIBLE else INVISIBLE
                }
                if (last != lastVisiblePosition) {
                    lastVisiblePosition = last
                    // The right arrow stays visible only while the adapter accepts the index just
                    // after the last fully visible day.
                    binding.arrowRight.visibility =
                        if (binding.daysRecycler.daysAdapter.isValidPosition(last + 1)) VISIBLE else INVISIBLE
                }
            }
        })
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A state that is not a SavedState passes null to super and falls back to the defaults
        // below.
        val savedState = state as? SavedState
        super.onRestoreInstanceState(savedState?.superState)
        // Defaults are left hidden and right shown, matching a list scrolled to its start.
        binding.arrowLeft.visibility = savedState?.arrowLeftVisibility ?: INVISIBLE
        binding.arrowRight.visibility = savedState?.arrowRightVisibility ?: VISIBLE
    }

    override fun onSaveInstanceState(): Parcelable {
        log("onSaveInstanceState")
        val superState = super.onSaveInstanceState()
        // The visibilities are stored as raw View constants and written after the super state.
        return SavedState(superState, binding.arrowLeft.visibility, binding.arrowRight.visibility)
    }

    fun setListener(listener: OnHosValuesSelectedListener?) {
        binding.daysRecycler.setListener(listener)
    }

    fun refresh(days: List<EldDay>, selectedDayKey: String) {
        binding.daysRecycler.refresh(days, selectedDayKey)
    }

    fun select(hosValues: HosValues) {
        throw IllegalStateException("Not implemented")
    }

    fun select(dateKey: String) {
        binding.daysRecycler.select(dateKey)
    }

    /**
     * Carries the two arrow visibility values alongside the parent view state.
     */
    private class SavedState(parcelable: Parcelable?, val arrowLeftVisibility: Int , val arrowRightVisibility: Int) : View.BaseSavedState(parcelable) {
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            // createFromParcel reads left and then right after the super state, so this write
            // order must stay the same.
            out.writeInt(arrowLeftVisibility)
            out.writeInt(arrowRightVisibility)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel) =
                    SavedState(View.BaseSavedState(source).superState, source.readInt(), source.readInt())

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
