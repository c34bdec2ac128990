/*
 * Holds a train number with an optional name. toString shows the number alone when there is no
 * name, the name in short form, and "num:name" in long form.
 */
package com.ixnovex.ticketpocket.models;

import java.io.Serializable;

public class Train implements Serializable {
    public String num;
    public String name;

    public Train(final String num) {
        this.num = num;
        this.name = null;
    }


    public Train(final String num, final String name) {
        this.num = num;
        this.name = name;
    }

    public String toString(final boolean shortForm) {
        String  train;
        if (null == this.name || 0 == this.name.length()) {
            train = this.num;
        } else if (shortForm) {
            train = this.name;
        } else {
            train = this.num + ":" + this.name;
        }
        return train;
    }
}
