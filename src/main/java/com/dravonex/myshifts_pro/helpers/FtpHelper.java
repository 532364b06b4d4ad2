/*
 * Wraps an Apache Commons Net FTPClient for binary file uploads and downloads. connectingwithFTP
 * must succeed first, because it creates the client that uploadFile, downloadFile and logout all
 * use. That client lives in a static field, so it is shared by every instance. logout ends the
 * session and closes the connection.
 */
package com.dravonex.myshifts_pro.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpHelper {
    /**
     * The field is null until connectingwithFTP runs, and each connect replaces the client for all
     * instances.
     */
    static FTPClient mFtpClient;

    void FTPHelper() {

    }

    /**
     * Stores the local file under the remote path firstRemoteFile and returns storeFile's result.
     * Any exception yields false, including a client that was never connected.
     */
    public boolean uploadFile(File file, String fileName, String firstRemoteFile) {
        boolean flag = false;
        try {
            InputStream input = new FileInputStream(file);
            try {
                flag = mFtpClient.storeFile(firstRemoteFile, input);
            } finally {
                input.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * The remote path is serverPath + fileName with no separator added, so serverPath needs its
     * own trailing "/", as in "/backup/" + "shifts.db".
     */
    public boolean downloadFile(String serverPath, String fileName, String localPath) {
        boolean flag = false;
        try {

            OutputStream output;
            String file = serverPath + fileName;
            output = new FileOutputStream(localPath);
            try {
                flag = mFtpClient.retrieveFile(file, output);
            } finally {
                output.close();
            }
            // A refused transfer leaves no empty local file behind.
            if (!flag)
                new File(localPath).delete();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void logout() {
        try {
            mFtpClient.logout();
            mFtpClient.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the client is connected and logged in. A refused login is disconnected.
     */
    public boolean connectingwithFTP(String ftpserver, String ftpuser, String ftppassword, int port, String remoteDir) {

        try {
            mFtpClient = new FTPClient();
            // The connect attempt waits at most 10 seconds (10 * 1000 ms).
            mFtpClient.setConnectTimeout(10 * 1000);
            mFtpClient.connect(ftpserver, port);
            mFtpClient.login(ftpuser, ftppassword);
            // The reply code checked here is the one left by login. Binary mode keeps files
            // byte-for-byte, and passive mode has the client open data connections. The discarded
            // listFiles call makes a data transfer before success is reported.
            if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFtpClient.enterLocalPassiveMode();

                mFtpClient.listFiles();
                return true;
            }
            mFtpClient.disconnect();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
