/*
 * Data holder for one pattern; UserID has no access modifier, so only classes in this package can
 * read it.
 */
package com.dravonex.myshifts_pro.models;

public class myPatern {
    public int id;
    public String Title;
    public String Shifts;
    int UserID;

    public myPatern(int id,
                    String title,
                    String shifts,
                    int userId) {

        this.id = id;
        this.Title = title;
        this.Shifts = shifts;
        this.UserID = userId;
    }
}
