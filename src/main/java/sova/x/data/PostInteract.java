package sova.x.data;

import sova.x.NewsEntry;

/**
 * What the user did with a post on a screen (opened a photo, an author, a link ...): each report
 * goes out as a "post_interaction" statistics event with the post, the screen it was shown on
 * (source) and, for links, the link.
 */
public class PostInteract {

    public enum Type {
        open_photo,
        open_user,
        link_click,
        attached_link_click,
        snippet_action,
        snippet_button_action
    }

    private final String source;
    private final NewsEntry entry;
    private String link;

    public PostInteract(String source, NewsEntry entry) {
        this.source = source;
        this.entry = entry;
    }

    /** The link the next reports name. */
    public PostInteract withLink(String link) {
        this.link = link;
        return this;
    }

    public void report(Type type) {
        report(type, link);
    }

    public void report(Type type, String link) {
        StatsTracker.Event2 e = StatsTracker.event("post_interaction")
                .put("action", type.name())
                .put("ref", source);
        if (entry != null) {
            e.put("post_id", entry.ownerId + "_" + entry.postId);
            if (entry.trackCode != null) e.put("track_code", entry.trackCode);
        }
        if (link != null) e.put("link", link);
        e.send();
    }

    public void track(Type type) {
        report(type);
    }
}
