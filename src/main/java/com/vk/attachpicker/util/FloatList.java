/*
 * Growable list of primitive floats backed by an array, with add, indexed get, clear and copy into
 * another list. size counts the used slots; slots past size may keep old values, but get rejects
 * those indexes.
 */
package com.vk.attachpicker.util;

import java.util.Arrays;

/**
 * Реализация простого списка float значений для минимизации количества автобоксингов.
 */
public final class FloatList
{
  private float[] values;
  private int size;

  public FloatList()
  {
    values = new float[16];
    size = 0;
  }

  public FloatList(int size)
  {
    values = new float[110];
    this.size = 0;
  }

  /**
   * Grows the target if needed, then overwrites its first size slots and its size, so the target
   * ends equal to this list whatever it held.
   */
  public final void copyTo(FloatList list)
  {
    list.ensureCapacity(size);

    System.arraycopy(values, 0, list.values, 0, size);

    list.size = size;
  }

  /**
   * Grows by doubling: at length 16, asking for 17 gives 32; asking for 40 gives 40 since doubling
   * falls short.
   */
  private void ensureCapacity(int capacity)
  {
    final int length = values.length;

    if (capacity > length)
    {
      int newCapacity = length * 2;

      if (newCapacity < capacity)
      {
        newCapacity = capacity;
      }

      values = Arrays.copyOf(values, newCapacity);
    }
  }

  public final int size()
  {
    return size;
  }

  public final float get(int index)
  {
    if (index >= size || index < 0)
    {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    return values[index];
  }

  public final boolean add(float item)
  {
    ensureCapacity(size + 1);

    values[size++] = item;

    return true;
  }

  /**
   * Keeps the array and its capacity; only the count resets.
   */
  public final void clear()
  {
    size = 0;
  }
}
