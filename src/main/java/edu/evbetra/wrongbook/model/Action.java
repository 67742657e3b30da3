package edu.evbetra.wrongbook.model;

/**
 * Marks whether a screen edits, adds or picks an item.
 */
public enum Action {
    EDIT, ADD, PICK;
}
