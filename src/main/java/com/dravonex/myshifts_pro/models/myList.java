/*
 * Data holder for one list row, built either empty for field-by-field filling or fully through the
 * constructor; only id has a getter.
 */
package com.dravonex.myshifts_pro.models;

public class myList {
    public int id;
    public String hmer;
    public String sxolia;
    public String code;
    public String title;
    public String startstop;
    public int FColor;
    public int BColor;
    public int HmerId;
    public int Red;
    public int Blue;

    public myList() {
    }

    /**
     * Parameter order differs from field order: sxolia comes after startstop, and the DayID
     * argument is stored in HmerId.
     */
    public myList(int id,
                  String hmer,
                  String code,
                  String title,
                  String startstop,
                  String sxolia,
                  int FColor,
                  int BColor,
                  int DayID,
                  int red,
                  int blue) {

        this.id = id;
        this.hmer = hmer;
        this.title = title;
        this.code = code;
        this.startstop = startstop;
        this.sxolia = sxolia;
        this.FColor = FColor;
        this.BColor = BColor;
        this.HmerId = DayID;
        this.Red = red;
        this.Blue = blue;

    }

    public int getId() {
        return id;
    }

}
