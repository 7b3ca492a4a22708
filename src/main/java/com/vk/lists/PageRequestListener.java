package com.vk.lists;

/**
 * This listener can request next/previous page
 *
 */
public interface PageRequestListener {

    /**
     * request more data
     */
    void requestPage(int pageNumber);
}
