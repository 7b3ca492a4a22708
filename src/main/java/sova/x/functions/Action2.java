package sova.x.functions;

/** Something done without a value. */
public interface Action2 {
    void run();
}
