/*
 * Data holder for one user whose public fields are set once by the constructor and read directly;
 * only id has a getter. The constructor copies each argument into the field of the matching name
 * with no checks.
 */
package com.dravonex.myshifts_pro.models;

public class myUser {

    public int id;
    public int Contacts_id;
    public String Epon;
    public String Ono;
    public String Tel;
    public int Flags;
    public int Deleted;
    public int Int1;

    public myUser(int id,
                  int contacts_id,
                  String epon,
                  String ono,
                  String tel,
                  int flags,
                  int deleted,
                  int int1) {

        this.id = id;
        this.Contacts_id = contacts_id;
        this.Epon = epon;
        this.Ono = ono;
        this.Tel = tel;
        this.Flags = flags;
        this.Deleted = deleted;
        this.Int1 = int1;
    }

    public int getId() {
        return id;
    }
}
