package edu.evbetra.wrongbook.model;

import java.io.Serializable;

/**
 * Serializable city record; only the name has accessors, and toString returns the name for
 * display.
 */
public class City implements Serializable {

    private String Name;
    private String id;
    private String Grade;
    public int province_id;
    private String IsMunicipality;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
