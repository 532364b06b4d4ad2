/*
 * Data holder for one shift whose public fields are set by the constructor; only Hmer has a
 * getter, and the other fields are read directly.
 */
package com.dravonex.myshifts_pro.models;

public class myShift {
    public int id;
    public int UserId;
    public String Hmer;
    public int Shift;
    public String StartStopTime;
    public int Hours;
    public int Flags;
    public String Sxolia;
    public String RealEnd;
    /**
     * Kept as a long, unlike the int ids, so it can hold values beyond the int range.
     */
    public long GoogleId;

    /**
     * Times and remarks are passed as strings and stored exactly as given.
     */
    public myShift(int id,
                   int userId,
                   String hmer,
                   int shift,
                   String startStopTime,
                   int hours,
                   int flags,
                   String sxolia,
                   String realEnd,
                   long googleId) {

        this.id = id;
        this.UserId = userId;
        this.Hmer = hmer;
        this.Shift = shift;
        this.StartStopTime = startStopTime;
        this.Hours = hours;
        this.Flags = flags;
        this.Sxolia = sxolia;
        this.RealEnd = realEnd;
        this.GoogleId = googleId;
    }

    public String getHmer() {
        return Hmer;
    }
}
