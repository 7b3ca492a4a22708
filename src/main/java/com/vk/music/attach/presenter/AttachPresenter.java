package com.vk.music.attach.presenter;

/**
 * A part of the music picker's host that the picker screens only name in BaseAttachFragment.Host;
 * no screen calls into it.
 */
public interface AttachPresenter {
}
