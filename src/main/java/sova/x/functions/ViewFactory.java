package sova.x.functions;

/** Makes an R (a view, a text ...) from an A. */
public interface ViewFactory<R, A> {
    R create(A arg);
}
