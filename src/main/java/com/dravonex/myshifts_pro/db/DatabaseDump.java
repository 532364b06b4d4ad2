package com.dravonex.myshifts_pro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes every table of the given SQLite database into one XML file: one table element per table,
 * one row element per row and one col element per column.
 */
class DatabaseDump {

    private SQLiteDatabase mDb;
    private Exporter mExporter;
    private String mDestXmlFilename = "/sdcard/my_work_shifts.xml";

    /**
     * Opens the destination at construction time. If opening fails, the error is only printed and
     * mExporter stays null, so a later exportData call returns false.
     */
    public DatabaseDump(SQLiteDatabase db, String destFile) {
        mDb = db;
        mDestXmlFilename = destFile;
        try {
            //create new file
            File shifts_xml_file = new File(mDestXmlFilename);
            shifts_xml_file.createNewFile();

            // FileOutputStream truncates an existing file, so each dump replaces the previous one.
            FileOutputStream fos = new FileOutputStream(shifts_xml_file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            mExporter = new Exporter(bos);

        } catch (FileNotFoundException fileNotFound) {
            fileNotFound.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the root element, every table, then the closing tag, and returns whether all of it was
     * written. It closes the stream at the end, so each instance can export only once.
     */
    public boolean exportData() {
        if (mExporter == null)
            return false;
        Cursor cur = null;
        try {
            mExporter.startDbExport(mDb.getPath());

            // get the tables out of the given sqlite database; indexes and triggers hold no rows
            String sql = "SELECT * FROM sqlite_master WHERE type = ?";
            cur = mDb.rawQuery(sql, new String[]{"table"});

            cur.moveToFirst();
            String tableName;
            // Stops once moveToNext moves past the last row, where the position equals the count.
            while (cur.getPosition() < cur.getCount()) {
                tableName = cur.getString(cur.getColumnIndex("name"));

                // don't process these two tables since they are used
                // for metadata
                if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
                    exportTable(tableName);

                cur.moveToNext();
            }

            mExporter.endDbExport();
            mExporter.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The cursor is closed here on both paths. The stream was closed above on success,
            // where a failed flush must count; closing it again is harmless.
            if (cur != null)
                cur.close();
            try {
                mExporter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void exportTable(String tableName) throws IOException {
        mExporter.startTable(tableName);
        String query = "select * from " + tableName;
        Cursor cur = mDb.rawQuery(query, new String[0]);

        int colIndex;
        int numcols = cur.getColumnCount();

        cur.moveToFirst();

        while (cur.getPosition() < cur.getCount()) {
            // export every row
            this.mExporter.startRow();
            // colIndex walks the columns 0 to numcols-1 of the current row.
            for (colIndex = 0; colIndex < numcols; colIndex++) {
                String name = cur.getColumnName(colIndex);
                String val = cur.getString(colIndex);
                this.mExporter.addColumn(name, val);
            }

            this.mExporter.endRow();
            cur.moveToNext();
        }

        cur.close();

        this.mExporter.endTable();

    }

    /**
     * Each method writes one fragment with no line breaks and no checks. Callers must pair every
     * start call with its end call, in order, to keep the nesting valid.
     */
    class Exporter {

        // XML structure
        // <export-database name='somename'>
        // <table name='tableone'>
        // <row>
        // <col name='column-one'>column one values</col>
        // </row>
        // </table>
        // </export-database>

        private final static String START_DB = "<export-database name='";
        private final static String START_TABLE = "<table name='";
        private final static String START_ROW = "<row>";
        private final static String START_COL = "<col name='";

        private final static String END_DB = "</export-database>";
        private final static String END_TABLE = "</table>";
        private final static String END_ROW = "</row>";
        private final static String END_COL = "</col>";

        private final static String CLOSING_WITH_TICK = "'>";
        private BufferedOutputStream mbufferos;

        /**
         * Opens mDestXmlFilename of the enclosing DatabaseDump.
         */
        public Exporter() throws FileNotFoundException {
            this(new BufferedOutputStream(new FileOutputStream(mDestXmlFilename)));
        }

        public Exporter(final BufferedOutputStream bos) {
            mbufferos = bos;
        }

        /**
         * Closing the buffered stream flushes it. Without this call, the last buffered bytes would
         * not reach the file.
         */
        public void close() throws IOException {
            if (mbufferos != null)
                mbufferos.close();
        }

        public void startDbExport(final String dbName) throws IOException {
            // getBytes uses the platform default charset.
            this.mbufferos.write((START_DB + dbName + CLOSING_WITH_TICK).getBytes());
        }

        public void endDbExport() throws IOException {
            this.mbufferos.write(END_DB.getBytes());
        }

        public void startTable(final String tableName) throws IOException {
            this.mbufferos.write((START_TABLE + tableName + CLOSING_WITH_TICK).getBytes());
        }

        public void endTable() throws IOException {
            this.mbufferos.write(END_TABLE.getBytes());
        }

        public void startRow() throws IOException {
            this.mbufferos.write(START_ROW.getBytes());
        }

        public void endRow() throws IOException {
            this.mbufferos.write(END_ROW.getBytes());
        }

        public void addColumn(final String name, final String val) throws IOException {

            // A null val is written as the text null; markup characters are escaped.
            this.mbufferos.write((START_COL + name + CLOSING_WITH_TICK + TextUtils.htmlEncode(String.valueOf(val)) + END_COL).getBytes());
        }
    }
}
