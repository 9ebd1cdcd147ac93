/*
 * Shows one row per firmware item, each with a button labelled with its roll, and reports the
 * tapped item to the callback passed to the constructor. The diff callback treats rows as the same
 * item when the items are equal, and as unchanged when their roll matches. The holder reports only
 * its adapter position. The adapter turns that position back into an item, ignoring taps that have
 * no position.
 */
package com.ut.eld.view.dialog.diagnostics

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ut.eld.view.Loggable
import databinding.ItemIosixFirmwareBinding
import firmware.FirmwareItem

class IoSixFirmwareAdapter(
    val onItemClick: (FirmwareItem) -> Unit
) : ListAdapter<FirmwareItem, IoSixFirmwareAdapter.IoSixFirmwareHolder>(
    object : DiffUtil.ItemCallback<FirmwareItem>() {

        override fun areItemsTheSame(
            oldItem: FirmwareItem,
            newItem: FirmwareItem
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: FirmwareItem,
            newItem: FirmwareItem
        ): Boolean {
            // Comparing only the roll is enough here because the roll is the only value the row
            // displays.
            return oldItem.roll == newItem.roll
        }

    }
), Loggable {

    override fun onBindViewHolder(holder: IoSixFirmwareHolder, position: Int) {
        // Guards against a bind request for a position outside the current list.
        if (position in currentList.indices) {
            holder.bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IoSixFirmwareHolder {
        return IoSixFirmwareHolder(
            ItemIosixFirmwareBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        ) {
            // A row being removed or not yet laid out has no position, and its tap is ignored.
            if (it != RecyclerView.NO_POSITION) onItemClick(getItem(it))
        }
    }

    class IoSixFirmwareHolder(
        private val binding: ItemIosixFirmwareBinding,
        val onItemClick: (Int) -> Unit
    ) : RecyclerView.ViewHolder(binding.root), Loggable {

        @SuppressLint("SetTextI18n")
        fun bind(item: FirmwareItem) = binding.run {
            btnRollFirmware.run {
                text = "Roll ${item.roll}"
                setOnClickListener {
                    // The position is read when the button is tapped, not when the row is bound.
                    // This way the item is looked up in the list as it stands at tap time.
                    onItemClick(absoluteAdapterPosition)
                }
            }
        }
    }
}
