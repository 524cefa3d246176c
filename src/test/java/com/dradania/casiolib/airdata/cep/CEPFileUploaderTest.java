/*
 * Checks the CEP download against a LocalServer that answers two POSTs: a ticket request, then an
 * assist request that must carry that ticket. The upload helper blocks on the asynchronous
 * callback while idling the main looper. A second run serves a file name with a past day, to show
 * that such data is discarded.
 */
package com.dradania.casiolib.airdata.cep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The CEP download as a course write starts it: an access ticket, then the assist text for that
 * ticket, from a local server; the data counts only on the day its file names give.
 */
@RunWith(RobolectricTestRunner.class)
public class CEPFileUploaderTest {

    /**
     * Starts the forced asynchronous upload and waits up to LocalServer's 10 s for its callback.
     * The reference stays null until the callback runs, so a non-null value marks completion; the
     * reported success is returned.
     */
    private static boolean upload(Application app) throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        CEPFileUploader.uploadForceAsync(app, result::set);
        assertTrue("no result", LocalServer.idleUntil(() -> result.get() != null));
        return result.get();
    }

    @Test
    public void todaysAssistTextGivesTheBytesAndAnOldOneIsRemoved() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AtomicReference<String> day = new AtomicReference<>();
        // The POST body is parsed as a query string by putting "?" before it, so Uri can read form
        // fields such as wsdid and accessticket.
        try (LocalServer server = new LocalServer((path, body) -> {
            Uri form = Uri.parse("?" + body);
            String caseId = form.getQueryParameter("wsdid");
            // Puts the case ID into the ticket, so the assist request can be matched to the ticket
            // it was given.
            if (path.equals("/ticket")) {
                return "TICKET-" + caseId;
            }
            // The case ID is the UTC time, yyyyMMddHHmm, then "AA".
            String name = "cep_s_" + (day.get() != null ? day.get() : caseId.substring(0, 4) + "_" + caseId.substring(4, 8)) + "_a.ubx";
            // The assist answer is given only when accessticket equals the ticket handed out;
            // otherwise null becomes HTTP 500. The JSON lists one 3-byte file whose contents are
            // hex text.
            return ("TICKET-" + caseId).equals(form.getQueryParameter("accessticket"))
                    ? "{\"filenumber\":1,\"filenames\":[\"" + name + "\"],\"filelengths\":[3],\"filecontents\":[\"0A FF 01\"]}" : null;
        })) {
            server.setUrl("cep_access_ticket_url", "/ticket");
            server.setUrl("cep_assist_text_url", "/assist");

            assertTrue(upload(app));
            // One ticket request and one assist request.
            assertEquals(2, server.mRequests.size());
            assertTrue(CEPData.getCEPJsonFile(app).isFile());
            assertEquals(1, DatabaseUtils.queryNumEntries(CasioLib.getInstance().getDBHelper().getReadableDatabase(), "log", "type = 1"));
            // The hex text "0A FF 01" comes back as three raw bytes.
            assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x01}, CEPData.getCEPData(app));

            // A fixed past day in the file name: the upload still reports success, but no data is
            // returned and the CEP directory is removed.
            day.set("2001_0101");
            assertTrue(upload(app));
            assertNull(CEPData.getCEPData(app));
            assertFalse(CEPData.getDir(app).exists());
        }
    }
}
