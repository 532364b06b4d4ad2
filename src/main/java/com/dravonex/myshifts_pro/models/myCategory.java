/*
 * Data holder for one category whose public fields are set once by the constructor; it has no
 * getters, setters or checks, so readers use the fields directly.
 */
package com.dravonex.myshifts_pro.models;

public class myCategory {
    public int id;
    public String Title;
    public String Code;
    public int Hours;
    public int FColor;
    public int BColor;
    public String StartTime;
    public String StopTime;
    public int Flags;
    public String BStartTime;
    public String BStopTime;
    public int UserID;

    /**
     * The last parameter UserId is stored in the field UserID, and the four time values arrive as
     * strings and are stored unparsed.
     */
    public myCategory(
            int id,
            String title,
            String code,
            int hours,
            int FColor,
            int BColor,
            String StartTime,
            String StopTime,
            int Flags,
            String BStartTime,
            String BStopTime,
            int UserId) {

        this.id = id;
        this.Title = title;
        this.Code = code;
        this.Hours = hours;
        this.FColor = FColor;
        this.BColor = BColor;
        this.StartTime = StartTime;
        this.StopTime = StopTime;
        this.Flags = Flags;
        this.BStartTime = BStartTime;
        this.BStopTime = BStopTime;
        this.UserID = UserId;
    }
}
