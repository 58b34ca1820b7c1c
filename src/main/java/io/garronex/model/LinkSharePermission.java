/*
 * Holds an id and a link share type, with no accessors.
 */
package io.garronex.model;

public class LinkSharePermission {

    private long id;
    private int linkShareType;

}
