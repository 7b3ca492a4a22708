/*
 * A unit of work run against an EngineStorage, producing a Result.
 */
package com.vk.im.engine.internal.storage;

public interface Query<Result>
{

    Result run(EngineStorage storage);

}
