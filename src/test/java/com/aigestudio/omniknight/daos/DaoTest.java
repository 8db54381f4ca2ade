/*
 * Robolectric tests of the two DAOs on the application's database. DaoADCache keeps rows keyed by
 * position; DaoADReport keeps show and event records and report rows. Each test writes a row,
 * reads it back, then deletes it and expects a query for that key to give null.
 */
package com.aigestudio.omniknight.daos;

import com.aigestudio.omniknight.entities.ads.MADCache;
import com.aigestudio.omniknight.entities.ads.MADReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    @Test
    public void adCacheRowsAreKeptByPosition() {
        DaoADCache dao = new DaoADCache(RuntimeEnvironment.getApplication());
        dao.insert("p1", new MADCache("p1", "t1", "d1"));
        // update replaces both the tab id and the data of the p1 row.
        dao.update("p1", new MADCache("p1", "t3", "d4"));
        assertEquals("t3", dao.query("p1").tid);
        assertEquals("d4", dao.query("p1").data);
        dao.delete("p1");
        assertNull(dao.query("p1"));
    }

    @Test
    public void reportRowsRecordWhatWasReported() {
        DaoADReport dao = new DaoADReport(RuntimeEnvironment.getApplication());
        // The pair is unrecorded before doRPBehavior and recorded after it; the lookup takes no
        // tab id, and another event for the same show stays unrecorded.
        assertFalse(dao.isRPBehavior("show", "event"));
        dao.doRPBehavior("show", "tab", "event");
        assertTrue(dao.isRPBehavior("show", "event"));
        assertFalse(dao.isRPBehavior("show", "other"));

        MADReport report = new MADReport();
        report.tid = "t1";
        report.behavior = "b1";
        dao.insert("p1", report);
        // A new MADReport is stored with isReport false; update must store the changed flag and
        // keep the behavior.
        assertFalse(dao.query("p1").isReport);
        report.isReport = true;
        dao.update("p1", report);
        assertTrue(dao.query("p1").isReport);
        assertEquals("b1", dao.query("p1").behavior);
        dao.delete("p1");
        assertNull(dao.query("p1"));
    }
}
