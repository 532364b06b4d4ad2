/*
 * Data holder for one entry of a pattern.
 */
package com.dravonex.myshifts_pro.models;

public class myPaternAnal {
    public int id;
    public int Parent;
    public int Shift;
    public String Code;
    public String Title;
    public String StartTime;
    public String StopTime;
    public int FColor;
    public int BColor;
    public int Hours;

    /**
     * Sets only id, Parent and Shift; the other fields stay null or 0 until assigned directly.
     */
    public myPaternAnal(int id,
                        int parent,
                        int shift) {

        this.id = id;
        this.Parent = parent;
        this.Shift = shift;
    }

}
