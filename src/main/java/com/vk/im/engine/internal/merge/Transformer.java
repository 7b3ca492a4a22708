/*
 * Gives subclasses one fixed entry point: the final map method always delegates to their doMap
 * with the given EngineApi.
 */
package com.vk.im.engine.internal.merge;

import com.vk.im.engine.EngineApi;

public abstract class Transformer<T>
{

    public final T map(final EngineApi enqueue)
    {
        return doMap(enqueue);
    }

    protected abstract T doMap(final EngineApi enqueue);

}
