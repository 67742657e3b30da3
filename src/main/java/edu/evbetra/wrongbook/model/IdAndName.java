package edu.evbetra.wrongbook.model;

import java.io.Serializable;

/**
 * Serializable id and name pair whose toString gives the name.
 */
public class IdAndName implements Serializable {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
