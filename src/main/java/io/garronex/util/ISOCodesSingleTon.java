/*
 * Loads four parallel country resource arrays and indexes them into five static lookup maps keyed
 * by short name, lowercased full name or numeric code. The maps are static and start empty, so
 * init must run with a Context before any lookup returns data.
 */
package io.garronex.util;

import android.content.Context;

import io.garronex.R;

import java.util.HashMap;

public class ISOCodesSingleTon {
    private static Context mContext;

    public static HashMap<String, Integer> isoMap = new HashMap<>();
    public static HashMap<String, Integer> isoFullNameMap = new HashMap<>();
    public static HashMap<Integer, String> isoFullNameByNo = new HashMap<>();
    public static HashMap<String, String> isoFullName = new HashMap<>();
    public static HashMap<Integer, String> isoTSN = new HashMap<>();
    static String[] countryNames;
    static int[] countryCodes;
    static String[] countryFullNames;
    static String[] countryTSN;

    private static ISOCodesSingleTon ourInstance = new ISOCodesSingleTon();

    public static ISOCodesSingleTon getInstance() {
        return ourInstance;
    }

    private ISOCodesSingleTon() {
    }

    public void init(Context context) {
        countryNames = context.getResources().getStringArray(R.array.country_names);
        countryCodes = context.getResources().getIntArray(R.array.country_iso_codes);
        countryFullNames = context.getResources().getStringArray(R.array.country_full_name);
        countryTSN = context.getResources().getStringArray(R.array.country_mobile_nsn);
        // Assumes all four arrays share one order and hold at least countryNames.length entries; a
        // shorter array throws ArrayIndexOutOfBoundsException. For a duplicate key, the later row
        // wins.
        for(int count = 0; count < countryNames.length; count++){
            isoMap.put(countryNames[count], countryCodes[count]);
            isoFullName.put(countryNames[count], countryFullNames[count]);
            // The full name is lowercased as a key, so a lookup must lowercase its own key before
            // it can match regardless of case.
            isoFullNameMap.put(countryFullNames[count].toLowerCase(), countryCodes[count]);
            isoFullNameByNo.put(countryCodes[count], countryFullNames[count]);
            isoTSN.put(countryCodes[count], countryTSN[count]);

        }
    }

    public String[] getCountryFullNames() {
        return countryFullNames;
    }
}
