/*
 * Empty marker interface with no methods, so implementing it adds no behaviour.
 */
package com.vk.music.attach.stats;

public interface AttachMarker {

}
