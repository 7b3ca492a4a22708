package sova.x.data;

/**
 * A page of a list that the server pages by a cursor: the next page starts from {@link #getNextFrom()}.
 */
public class VKFromList<T> extends VKList<T> {

    public VKFromList() {
    }

    public VKFromList(String nextFrom) {
        setNextFrom(nextFrom);
    }
}
