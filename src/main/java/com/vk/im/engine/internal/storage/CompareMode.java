/*
 * Comparison operators for storage conditions; MsgCondition treats EQUAL as IN and every other
 * value as NOT IN.
 */
package com.vk.im.engine.internal.storage;

public enum CompareMode
{
    EQUAL,
    NOT_EQUAL,
    LESS,
    LESS_OR_EQUAL,
    GREATER,
    GREATER_OR_EQUAL
}
