package sova.x.functions;

/** Told when a drag changes its state. */
public interface DragStateListener {
    void onStateChanged(int state);
}
