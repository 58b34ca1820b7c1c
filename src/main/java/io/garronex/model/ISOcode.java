/*
 * Pairs a country code string with an int isoCode. Equality and hashing use the country code,
 * while SortByISOASC orders entries by isoCode in ascending order.
 */
package io.garronex.model;

import java.util.Comparator;

public class ISOcode {

    private String countryCode;
    private int isoCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(int isoCode) {
        this.isoCode = isoCode;
    }

    @Override
    public int hashCode() {
        return this.countryCode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if(obj instanceof ISOcode) {
            ISOcode c = (ISOcode) obj;
            return c.getCountryCode().equals(this.countryCode);
        } else
            return false;
    }

    @Override
    public String toString() {
        // Puts "+ " before the number, so isoCode 44 prints as "+ 44", with the space.
        return "+ " + this.isoCode;
    }

    /**
     * Returns 0 for different country codes that share an isoCode, so a TreeSet built with this
     * comparator keeps only one of them.
     */
    public static class SortByISOASC implements Comparator<ISOcode> {

        @Override
        public int compare(ISOcode o1, ISOcode o2) {

            if(o1.getIsoCode() == o2.getIsoCode())
                return 0;
            else if(o1.getIsoCode() > o2.getIsoCode())
                return 1;
            else
                return -1;
        }
    }
}
