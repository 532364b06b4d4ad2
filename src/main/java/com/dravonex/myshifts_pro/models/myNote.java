/*
 * Data holder for one note, the record Note_Editor builds when saving and NoteAdapter reads when
 * drawing rows; getters and setters only read or assign fields.
 */
package com.dravonex.myshifts_pro.models;

public class myNote {
    public int id;
    public String title;
    public String note;
    public String datetime;
    /**
     * NoteAdapter shows this as an icon: 0 through 4 each pick a level drawable, and any other
     * value falls back to the same icon as 4.
     */
    public int priority;
    /**
     * Int flag that the editor carries through unchanged; new notes are saved with 0.
     */
    public int deleted;

    public myNote() {
    }

    public myNote(
            int id,
            String title,
            String note,
            String datetime,
            int priority,
            int deleted) {

        this.id = id;
        this.title = title;
        this.note = note;
        this.datetime = datetime;
        this.priority = priority;
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getDateTime() {
        return datetime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDateTime(String datetime) {
        this.datetime = datetime;
    }

}
