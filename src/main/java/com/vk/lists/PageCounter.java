package com.vk.lists;

/**
 * Class for increment per page step count
 */
@SuppressWarnings("unused")
public final class PageCounter {
    /**
     * A null offset means no further pages; advanceOffset sets it once the count is reached.
     */
    private volatile String offset = "0";
    /**
     * The default page size is 30. Unlike the offset methods, the page size accessors are not
     * synchronized.
     */
    private int pageSize = 30;

    /**
     * Returns the current size of page
     */
    public final int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the current size of page
     *
     * @param pageSize The page size
     */
    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Sets the current offset from an int
     */
    public synchronized final void setOffsetInt(int offset) {
        setOffset(String.valueOf(offset));
    }

    /**
     * Returns the current offset parsed to int
     */
    public synchronized final int getOffsetInt() {
        // A null or non-numeric offset reads as 0.
        try {
            return Integer.parseInt(getOffset());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the current offset
     */
    public synchronized final String getOffset() {
        return offset;
    }

    /**
     * Sets the current offset
     *
     * @param offset The offset
     */
    public synchronized final void setOffset(String offset) {
        this.offset = offset;
    }

    public synchronized final void advanceOffset(int count) {
        // For example, with offset 30 and page size 30, a count of 60 sets the offset to null,
        // while a count of 100 sets it to 60.
        if (getOffsetInt() + pageSize >= count) {
            setOffset(null);
        } else {
            setOffsetInt(getOffsetInt() + pageSize);
        }
    }

}
