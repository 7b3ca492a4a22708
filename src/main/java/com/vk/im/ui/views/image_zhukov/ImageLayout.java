/*
 * Fixed-size record of up to four lines, each with an item count, a height and up to ten cell
 * ratios; lineCount tells how many lines are in use.
 */
package com.vk.im.ui.views.image_zhukov;

import java.util.Arrays;

final class ImageLayout {

    /**
     * Количество элементов на линии
     */
    public final int[] lineItemCounts = new int[4];

    /**
     * Высота линии
     */
    public final float[] lineHeights = new float[4];

    /**
     * Ячейка, соотнощение сторон
     */
    public final float[][] cellRatios = new float[4][10];

    /**
     * Количество линий
     */
    public int lineCount = 0;


    public final int getTotalHeight() {
        int height = 0;
        for (int i = 0; i < lineCount; i++) {
            // The compound assignment truncates to int after each add, so heights of 10.6 and 10.6
            // total 20.
            height += lineHeights[i];
        }
        return height;
    }

    /**
     * Returns the index of the first item on line cur. For example, counts of 2, 3 and 1 with cur
     * 2 give 5; lines past lineCount are ignored.
     */
    public final int getItemCountBefore(int cur) {
        int index = 0;
        for (int i = 0; i < cur; i++) {
            if (i >= lineCount) {
                break;
            }
            index += lineItemCounts[i];
        }
        return index;
    }

    @Override
    public final String toString() {
        return "Layout{" +
                "lines=" + lineCount +
                ", itemsCount=" + Arrays.toString(lineItemCounts) +
                '}';
    }

}
