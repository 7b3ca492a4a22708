/*
 * Subtype of IntCollection implemented by IntArraySet. It adds no methods of its own.
 */
package com.vk.im.engine.utils.collection;

public interface IntSet extends IntCollection {}
