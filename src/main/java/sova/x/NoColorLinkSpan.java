package sova.x;

/** A link that keeps its own colour where other links of a text are recoloured (the discover feed's posts). */
public class NoColorLinkSpan extends LinkSpan {
    public NoColorLinkSpan(String link) {
        super(link);
    }
}
