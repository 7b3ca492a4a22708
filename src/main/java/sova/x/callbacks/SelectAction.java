package sova.x.callbacks;

/** Told that a selection is done. */
public interface SelectAction {
    void onDone();
}
