/*
 * Holds a railway station code, always stored upper-cased, with an optional full name. It formats
 * the station for display and builds a URL-encoded search query from the name.
 */
package com.ixnovex.ticketpocket.models;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Station implements Serializable {
    public String code;
    public String name;

    public Station(final String code) {
        this.code = code.toUpperCase();
        this.name = null;
    }

    public Station(final String code, final String name) {
        this.code = code.toUpperCase();
        this.name = name;
    }

    /**
     * With no name the code alone is shown. Short form shows the name, and long form shows
     * "Name(CODE)".
     */
    public String toString(final boolean shortForm) {
        String  station;
        if (null == this.name || 0 == this.name.length()) {
            station = this.code;
        } else if (shortForm) {
            station = this.name;
        } else {
            station = this.name + "(" + this.code + ")";
        }
        return station;
    }

    public String getURLEncodedName() {
        String  stationName;
        try {
            // Any name not marked as a junction gets " Railway Station" appended, so "Pune" is
            // encoded as "Pune+Railway+Station".
            String tmpName = ((!this.name.contains("Junction")) && (!this.name.contains("junction")) && (!this.name.contains(" Jn")) && (!this.name.contains(" jn"))) ? this.name + " Railway Station" : this.name;
            stationName =  URLEncoder.encode(tmpName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            stationName = this.name;
        }
        return stationName;
    }
}
