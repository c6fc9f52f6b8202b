/*
 * Immutable menu entry except for active, which ModuleHost sets per request from prefixes; the
 * four-argument constructor leaves parent and icon null.
 */
package bps.core.util;

/**
 * An entry of the menu: an item without a parent is a heading, the others stand under their parent.
 */
public class MenuItem {

    private final String id;
    private final String title;
    private final String url;
    /**
     * Path beginnings, without a leading slash, that mark this item active; when null, ModuleHost
     * leaves active untouched.
     */
    private final String[] prefixes;
    private final String parent;
    private final String icon;
    /**
     * Starts false; ModuleHost.menu sets it to true on a prefix match and never sets it to false.
     */
    private boolean active;

    public MenuItem(String id, String title, String url, String[] prefixes) {
        this(id, title, url, prefixes, null, null);
    }

    public MenuItem(String id, String title, String url, String[] prefixes, String parent, String icon) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.prefixes = prefixes;
        this.parent = parent;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String[] getPrefixes() {
        return prefixes;
    }

    public String getParent() {
        return parent;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
