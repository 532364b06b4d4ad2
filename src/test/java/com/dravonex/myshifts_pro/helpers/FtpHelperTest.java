/*
 * Checks that FtpHelper reports failures as false instead of throwing. It first connects to a port
 * nobody listens on. It then talks to a scripted FTP server on a background thread, which accepts
 * the login but refuses every download, so no local file may appear. The server thread answers one
 * control connection and ends after QUIT or when the client closes.
 */
package com.dravonex.myshifts_pro.helpers;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FtpHelperTest {

    /** Answers one FTP control connection: the password "pw" logs in, and every transfer is refused. */
    private static void answer(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        // The client waits for a 220 greeting before it sends USER, so the reply goes out before
        // any line is read.
        out.print("220 ready\r\n");
        out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            // The verb is the first space-separated word, so "PASS pw" gives "PASS".
            String cmd = line.split(" ")[0];
            String reply = switch (cmd) {
                case "USER" -> "331 password";
                case "PASS" -> line.equals("PASS pw") ? "230 in" : "530 refused";
                case "TYPE" -> "200 ok";
                case "SYST" -> "215 UNIX Type: L8";
                case "QUIT" -> "221 bye";
                // Any command not listed above gets 550, so every transfer request the helper
                // makes is refused.
                default -> "550 no";
            };
            out.print(reply + "\r\n");
            out.flush();
            if (cmd.equals("QUIT")) break;
        }
        s.close();
    }

    // A server that cannot be reached, and a download the server refuses, both report failure, and
    // the refused download leaves no local file.
    @Test
    public void connectAndDownloadReportFailures() throws Exception {
        // Binding port 0 picks a free port, and try-with-resources closes it again, leaving a port
        // that nothing listens on.
        int closed;
        try (ServerSocket gone = new ServerSocket(0)) {
            closed = gone.getLocalPort();
        }
        FtpHelper ftp = new FtpHelper();
        assertFalse(ftp.connectingwithFTP("localhost", "me", "pw", closed, "/"));

        try (ServerSocket server = new ServerSocket(0)) {
            // accept() blocks, so the server runs on its own thread while the test thread
            // connects.
            Thread t = new Thread(() -> {
                try {
                    answer(server.accept());
                } catch (Exception ignored) {
                }
            });
            t.start();
            assertTrue(ftp.connectingwithFTP("localhost", "me", "pw", server.getLocalPort(), "/"));
            File local = new File(Files.createTempDirectory("ftp").toFile(), "myShifts");
            assertFalse(ftp.downloadFile("/", "myShifts", local.getPath()));
            assertFalse(local.exists());
            ftp.logout();
            // The bounded join keeps a stuck server thread from hanging the test.
            t.join(5000);
        }
    }
}
