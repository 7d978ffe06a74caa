package com.renmetro.sonoconfig;

import java.util.ArrayList;

public class Setups {
    //Setup or log name
    private String mName;
    //Serial number of the Setup or Log in the current connected Sensor
    private int mNumber;

    public Setups(String name, int number) {
        this.mName = name;
        this.mNumber = number;
    }

    public String getName() {
        return mName;
    }

    public int getNumber() {
        return mNumber;
    }

    /**
     * Names and numbers run from 1 to numSetups, so 2 gives "Setup 1" and "Setup 2"; zero or less
     * gives an empty list.
     */
    public static ArrayList<Setups> createSetupList(int numSetups) {
        ArrayList<Setups> setups = new ArrayList<Setups>();

        //Creates setup from 1 to the max numbers of setups we have
        for (int i = 1; i <= numSetups; i++){
            setups.add(new Setups("Setup " + i, i));
        }
        return setups;
    }

}
