package sova.x.common;

/**
 * Gives the number of grid spans an item takes.
 */
public interface SpanSizeProvider {
    int getSpanSize();
}
