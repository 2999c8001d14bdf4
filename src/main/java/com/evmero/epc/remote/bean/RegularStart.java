/*
 * Carries a scheduled power setting as three strings: an on/off switch plus start-up and shut-down
 * times. The class is Serializable, so it can be passed or stored in serialized form.
 */
package com.evmero.epc.remote.bean;

import java.io.Serializable;

public class RegularStart implements Serializable {
    /**
     * Named values for Turnon; neither the constructor nor the setter checks against them, so any
     * string is kept as given.
     */
    public static final String CLOSE = "0";
    public static final String OPEN = "1";
    private String Turnon;
    private String Startingup_time;
    private String ShutDown_time;

    public String getShutDown_time() {
        return this.ShutDown_time;
    }

    public String getStartingup_time() {
        return this.Startingup_time;
    }

    public String getTurnon() {
        return this.Turnon;
    }

    public void setShutDown_time(String shutDown_time) {
        this.ShutDown_time = shutDown_time;
    }

    public void setStartingup_time(String startingup_time) {
        this.Startingup_time = startingup_time;
    }

    public void setTurnon(String turnon) {
        this.Turnon = turnon;
    }

    /**
     * The time strings are stored as given, with no format or ordering check between start-up and
     * shut-down.
     */
    public RegularStart(String turnon, String startingup_time, String shutDown_time) {
        this.Turnon = turnon;
        this.Startingup_time = startingup_time;
        this.ShutDown_time = shutDown_time;
    }

    /**
     * Leaves all three fields null, which toString prints as 'null' inside quotes.
     */
    public RegularStart() {
    }

    public String toString() {
        return "RegularStart{Turnon='" + this.Turnon + '\'' +
                ", Startingup_time='" + this.Startingup_time + '\'' +
                ", ShutDown_time='" + this.ShutDown_time + '\'' +
                '}';
    }
}
