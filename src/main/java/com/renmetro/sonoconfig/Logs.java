package com.renmetro.sonoconfig;

import java.util.ArrayList;

public class Logs {
    //Setup or log name
    private String mName;
    //Serial number of the Setup or Log in the current connected Sensor
    private int mNumber;
    //Size of the Log
    private String mSize;

    public Logs(String name, int number, String size) {
        this.mName = name;
        this.mNumber = number;
        this.mSize = size;
    }

    public String getName() {
        return mName;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getSize() {
        return mSize;
    }

    /**
     * Numbers run from 1 to numLogs, so 3 gives "Logname 1" to "Logname 3", each sized "100"; zero
     * or less gives an empty list.
     */
    public static ArrayList<Logs> createLogList(int numLogs) {
        ArrayList<Logs> logs = new ArrayList<Logs>();

        //Creates log from 1 to the max numbers of logs we have
        for (int i = 1; i <= numLogs; i++){
            logs.add(new Logs("Logname " + i, i, "100"));
        }
        return logs;
    }

}
