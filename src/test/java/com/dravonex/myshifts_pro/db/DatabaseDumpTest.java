package com.dravonex.myshifts_pro.db;

import android.database.sqlite.SQLiteDatabase;

import com.dravonex.myshifts_pro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDumpTest {

    // The XML dump: tables only (a UNIQUE column's index is no table), values escaped so the file
    // parses back, and a destination that cannot be opened reported as a failed export.
    @Test
    public void dumpsEveryTableAsXmlThatParsesBack() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Notes (Title TEXT UNIQUE)");
        db.execSQL("INSERT INTO Notes VALUES (?)", new Object[]{"Tom & Jerry's <night>"});
        File xml = new File(Host.app().getCacheDir(), "dump.xml");

        assertTrue(new DatabaseDump(db, xml.getPath()).exportData());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        NodeList tables = doc.getElementsByTagName("table");
        assertEquals(1, tables.getLength());
        assertEquals("Notes", tables.item(0).getAttributes().getNamedItem("name").getNodeValue());
        assertEquals("Tom & Jerry's <night>", doc.getElementsByTagName("col").item(0).getTextContent());

        assertFalse(new DatabaseDump(db, new File(xml, "no/such.xml").getPath()).exportData());
    }
}
