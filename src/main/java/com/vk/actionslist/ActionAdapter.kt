/*
 * Shows a list of ActionItem rows in a RecyclerView, inflating one entry layout per row and
 * letting ActionViewHolder bind it. Setting actions replaces the whole list and rebinds every row.
 * Row clicks go to one inner forwarding listener, which reads the adapter's current listener at
 * click time.
 */
package com.vk.actionslist

import android.content.Context
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

@UiThread
internal class ActionAdapter(context: Context, private val style: ActionStyle) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private val layoutInflater = LayoutInflater.from(context)
	private val placeholderAction = ForwardingListener()

	var listener: ActionClickListener? = null
	var actions: List<ActionItem> = emptyList()
		set(value) {
			field = value
			notifyDataSetChanged()
		}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return ActionViewHolder(layoutInflater.inflate(R.layout.vklib_actionslistview_entry, parent, false), style)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val actionViewHolder = holder as ActionViewHolder
		// Holders get the forwarding listener rather than listener itself, so replacing listener
		// later needs no rebind.
		actionViewHolder.listener = placeholderAction
		actionViewHolder.bind(actions[position])
	}

	override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
		super.onViewRecycled(holder as ActionViewHolder)
		// Cleared so a recycled row cannot report clicks until it is bound again.
		holder.listener = null
	}

	override fun getItemCount() = actions.size

	fun getAction(position: Int) = actions[position]

	private inner class ForwardingListener : ActionClickListener {
		override fun onActionClicked(action: ActionItem) {
			listener?.onActionClicked(action)
		}
	}
}
