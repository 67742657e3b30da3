package edu.evbetra.wrongbook.model;

import java.io.Serializable;

/**
 * Serializable base class for list entries, with a selected flag that subclasses inherit; toString
 * keeps Object's default.
 */
public class ChoiceData implements Serializable {
    private boolean isChoice;

    public void setChoice(boolean isChoice) {
        this.isChoice = isChoice;
    }

    public boolean isChoice() {
        return isChoice;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
