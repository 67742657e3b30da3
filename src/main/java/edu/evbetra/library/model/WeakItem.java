/*
 * Serializable entry with public id, name and count fields.
 */
package edu.evbetra.library.model;

import java.io.Serializable;

public class WeakItem implements Serializable {

    public String id;
    public String name;
    public int count;

}
