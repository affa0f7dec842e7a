/*
 * Replacement for the outside ad-block engine (not served by any registry): a filter-list
 * subscription as the engine lists it.
 */
package org.galvovo.android;

/** A filter list: where it is downloaded from and what it is called. */
public class Subscription {
    public String title;
    public String url;
    public String author;
    public String homepage;
}
