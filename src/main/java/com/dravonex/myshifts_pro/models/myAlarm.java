/*
 * Plain data holder for one alarm entry: every field is public and also reachable through matching
 * getters and setters, which only read or assign the field with no checks or conversions. Colors
 * and flags are kept as ints and the date and time as a string, so any parsing or formatting
 * happens wherever the values are used.
 */
package com.dravonex.myshifts_pro.models;

public class myAlarm {
    public int id;
    public String title;
    public int flags;
    public int enabled;
    public int shift;
    public String Code;
    public int FColor;
    public int BColor;
    public String datetime;

    public myAlarm() {
    }

    /**
     * Arguments come in a different order from the field declarations: datetime is third here but
     * declared last, so callers must follow this parameter order rather than the field list.
     */
    public myAlarm(
            int id,
            String title,
            String datetime,
            int flags,
            int enabled,
            int shift,
            String Code,
            int FColor,
            int BColor) {

        this.id = id;
        this.title = title;
        this.datetime = datetime;
        this.flags = flags;
        this.enabled = enabled;
        this.shift = shift;
        this.Code = Code;
        this.FColor = FColor;
        this.BColor = BColor;
    }

    public int getId() {
        return id;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public int getFlags() {
        return flags;
    }

    public int getFColor() {
        return FColor;
    }

    public int getBColor() {
        return BColor;
    }

    public int getShift() {
        return shift;
    }

    public String getCode() {
        return Code;
    }

    public String getDateTime() {
        return datetime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setFColor(int Fcolor) {
        this.FColor = Fcolor;
    }

    public void setBColor(int Bcolor) {
        this.BColor = Bcolor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        this.Code = code;
    }

    public void setDateTime(String datetime) {
        this.datetime = datetime;
    }

}
