/*
 * Describes one version step: its label, numeric version, date and description, an update hook
 * that subclasses fill in, and an execution-order value. Items sort by version number, with the
 * date breaking ties, while equals and hashCode look at the version number alone.
 */
package com.nortetix.misc.infrastructure;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class VersionItem implements Comparable<VersionItem> {
    private String versionString;
    private float versionNumber;
    private String description;
    private Date versionDate;
    protected static final Format dateFormat = new SimpleDateFormat("M/d/y");
    private int updateExecutionOrder;


    /**
     * These values are only stored and returned by this class. The constructors without an order
     * argument use DO_UPDATE_MIDDLE (50), which lies between DO_UPDATE_FIRST (0) and
     * DO_UPDATE_LAST (100).
     */
    public static final int DO_UPDATE_FIRST = 0;
    public static final int DO_UPDATE_LAST = 100;
    public static final int DO_UPDATE_MIDDLE = 50;


    public VersionItem(String versionString, float versionNumber, Calendar versionDate, String description) {
        this(versionString, versionNumber, versionDate.getTime(), description);
    }

    public VersionItem(String versionString, float versionNumber, Date versionDate, String description) {
        this(versionString, versionNumber, versionDate, description, DO_UPDATE_MIDDLE);
    }

    public VersionItem(String versionString, float versionNumber, Date versionDate, String description, int updateExecutionOrder ) {
        // Every construction, including through the shorter constructors, prints a line to
        // standard output.
        System.out.println ("Instantiating version " + versionString);
        this.versionString = versionString;
        this.versionNumber = versionNumber;
        this.versionDate = versionDate;
        this.description = description;
        this.updateExecutionOrder = updateExecutionOrder;
    }

    /**
     * Override this method if there is any specific functionality that should be run for this object.
     * This class does <b>not</b> call any methods on its <code>super()</code>.
     */
    public void doUpdate() throws Exception{

    }

    public String getVersionString() {
        return versionString;
    }

    public float getVersionNumber() {
        return versionNumber;
    }

    public String getDescription() {
        return description;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public String userPresentableDescription() {
        // Produces "label; date (number) - description", with the date in M/d/y form.
        return getVersionString() + "; " + dateFormat.format (getVersionDate()) + " (" + getVersionNumber() +") - " + getDescription();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionItem)) return false;
        return (versionNumber == ((VersionItem) o).versionNumber);
    }

    @Override
    public int hashCode() {
        // Uses the float's bit pattern, except that +0.0f and -0.0f both give 0: equals treats
        // them as equal through ==, while their bit patterns differ.
        return ((versionNumber != +0.0f ? Float.floatToIntBits(versionNumber) : 0));
    }

    @Override
    public int compareTo(@NotNull VersionItem otherVersionItem) {
        // Decides by the sign of the difference, so 1.2 against 1.1 returns 1. Equal numbers fall
        // through to the dates, so two items that are equal under equals can still compare as
        // non-zero.
        float difference = this.getVersionNumber() - otherVersionItem.getVersionNumber();
        if (difference != 0){
            return difference > 0 ? 1 : -1;
        }
        return this.getVersionDate().compareTo (otherVersionItem.getVersionDate());

    }


    @Override
    public String toString() {
        return getVersionString ( ) + " (v" + getVersionNumber() + ")";
    }

    public int getUpdateExecutionOrder() {
        return updateExecutionOrder;
    }

}
