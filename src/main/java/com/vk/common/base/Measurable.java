/*
 * Base type for objects that report an integer size through getSize.
 */
package com.vk.common.base;

public abstract class Measurable
{
    public abstract int getSize();
}
