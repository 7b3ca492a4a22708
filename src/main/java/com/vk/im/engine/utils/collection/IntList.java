/*
 * Subtype of IntCollection implemented by IntArrayList. It adds no methods of its own.
 */
package com.vk.im.engine.utils.collection;

public interface IntList extends IntCollection {}
