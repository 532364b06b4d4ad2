/*
 * Data holder for one statistics row; only id has a getter.
 */
package com.dravonex.myshifts_pro.models;

public class myStatistics {
    public int id;
    public String title;
    public String code;
    public String sxolia;
    public int FColor;
    public int BColor;

    public myStatistics() {
    }

    /**
     * Takes code before title, the reverse of the field order, so callers must pass them in this
     * order.
     */
    public myStatistics(
            int id,
            String code,
            String title,
            String sxolia,
            int FColor,
            int BColor){

        this.id = id;
        this.title = title;
        this.code = code;
        this.sxolia = sxolia;
        this.FColor = FColor;
        this.BColor = BColor;
    }

    public int getId() {
        return id;
    }

}
