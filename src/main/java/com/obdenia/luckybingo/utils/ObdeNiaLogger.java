/*
 * Holds a fixed tag, given at construction, for debug messages. formatDate builds a local
 * timestamp from Calendar fields padded with leading zeros.
 */
package com.obdenia.luckybingo.utils;

import java.util.Calendar;

public class ObdeNiaLogger {
    private final String header;
    private static final boolean debugLogging = false;

    public ObdeNiaLogger(String header) {
        this.header = header;
    }

    public void debugLog(String message){
    }

    private String formatDate(){
        Calendar time = Calendar.getInstance();
        return 	  pad(time.get(Calendar.YEAR),4)
                + "-"+pad(time.get(Calendar.MONTH) + 1,2)
                + "-"+pad(time.get(Calendar.DAY_OF_MONTH),2)
                + "T"+pad(time.get(Calendar.HOUR_OF_DAY),2)
                + ":"+pad(time.get(Calendar.MINUTE),2)
                + ":"+pad(time.get(Calendar.SECOND),2)
                + "."+pad(time.get(Calendar.MILLISECOND),3)
                + ":";
    }

    /**
     * Prepends zeros until the string reaches the width, so pad(7, 2) gives "07"; longer values
     * pass through unchanged, as pad(2024, 2) gives "2024".
     */
    private String pad(int datePeriod, int padding){
        String dateString = datePeriod+"";
        while(dateString.length()< padding){
            dateString="0"+dateString;
        }
        return dateString;
    }
}
