/*
 * Immutable description of one action row; equality covers id, group, icon and label together, so
 * two items with the same id but different labels differ.
 */
package com.vk.actionslist

import android.graphics.drawable.Drawable

class ActionItem internal constructor(
		val id: Int = 0,
		val group: Int = 0,
		val icon: Drawable? = null,
		val label: CharSequence? = null
) {
	override fun equals(other: Any?) = this === other || (other is ActionItem && id == other.id && group == other.group && icon == other.icon && label == other.label)

	/**
	 * Mixes the same four fields as equals, so equal items hash alike.
	 */
	override fun hashCode() = ((31 * (31 * id + group) + (icon?.hashCode() ?: 0)) * 31) + (label?.hashCode() ?: 0)

	override fun toString() = "Action(id=$id, group=$group, icon=$icon, label=$label)"
}
