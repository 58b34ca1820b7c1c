/*
 * Carries an int domain and a uniqueName; the class itself never assigns either field.
 */
package io.garronex.model;

public class ChannelURLItem {

    private int domain;
    private String uniqueName;

    public int getDomain() {
        return domain;
    }

    public String getUniqueName() {
        return uniqueName;
    }
}
