/*
 * Reads FTP settings from SharedPreferences, checks them and, if they pass, uploads one local file
 * with the Apache Commons Net FTPClient. The constructor runs the checks and calls setConnection
 * only when all of them pass, so isValid tells the caller whether upload has a server, credentials
 * and file name to use. upload connects, logs in, optionally changes directory and stores the
 * file, and reports each outcome through the shared status text and statusCode.
 */
package com.alvaza.io;

import android.content.SharedPreferences;
import android.util.Log;

import com.alvaza.util.FilePattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FtpUploader {
    private final static String REGEX_DOUBLE_SLASH = "/\\/\\/+/g";
    /**
     * Milliseconds, used both as the connect timeout and as the data timeout once logged in.
     */
    private final static int FTP_CLIENT_TIME_OUT = 10000;

    private String server;
    private int port;
    private String user;
    private String password;
    private String directory;
    private String filename;

    /**
     * statusCode ends up as 0 after setConnection, 200 after a stored file, 1002 when login,
     * changing directory or storing is refused, and 1001 after an I/O error; a connection that is
     * not open after connect sets only status, so the code stays 0.
     */
    public boolean isValid=false;
    public int statusCode;
    public String status;

    /**
     * Does no checking of its own, so calling it directly skips the preference checks and still
     * marks the uploader valid; it also clears any earlier status.
     */
    public void setConnection(String server,int port,String user,String password,String directory,String filename){
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.directory = directory;
        this.filename = filename;
        this.isValid = true;
        this.status = "";
        this.statusCode = 0;
    }

    /**
     * Checks the preferences in order: server, port, user, password, file name. The first one that
     * fails sets status and returns with isValid still false. Only when all pass does the
     * setConnection method run, setting the fields and isValid to true.
     */
    public FtpUploader(SharedPreferences prefs){

        String tmpServer = prefs.getString("ftpServer", "");
        tmpServer = tmpServer.trim();
        if(tmpServer.equalsIgnoreCase("")){
            this.status = "Server name missing";
            return;
        }

        // A missing key gives the default "21"; a blank value becomes "0", which then fails the
        // port check. A non-numeric value such as "ftp" makes parseInt throw NumberFormatException
        // out of the constructor.
        String tmpPort = prefs.getString("ftpPort", "21");
        tmpPort = tmpPort.trim();
        if(tmpPort.equals("")||tmpPort==null){
            tmpPort = "0";
        }
        int tmpPortInt = Integer.parseInt(tmpPort);

        if(tmpPortInt<1){
            this.status = "Server port missing";
            return;
        }

        String tmpUser = prefs.getString("ftpUser", "");
        tmpUser = tmpUser.trim();
        if(tmpUser.equalsIgnoreCase("")){
            this.status = "User name missing";
            return;
        }

        String tmpPwd = prefs.getString("ftpPassword", "");
        tmpPwd = tmpPwd.trim();
        if(tmpPwd.equalsIgnoreCase("")){
            this.status = "Password missing";
            return;
        }


        String tmpDir = prefs.getString("ftpDirectory", "");
        tmpDir = tmpDir.trim();
        if(tmpDir.equalsIgnoreCase("")){
            // the directory is optional
        }

        String tmpFilename = prefs.getString("ftpFilename", "");
        tmpFilename = tmpFilename.trim();
        if(!FilePattern.isFileHtmlFormat(tmpFilename)){
            this.status = "File name should be a valid .html format";
            return;
        }

        this.setConnection(tmpServer,tmpPortInt,tmpUser,tmpPwd,tmpDir,tmpFilename);

    }

    /**
     * Returns true only when storeFile reports success; every other path sets status and returns
     * false or leaves through the exception handlers.
     */
    public boolean upload(File file){

        FTPClient ftp = new FTPClient();

        FileInputStream fis = null;

        try {

            ftp.setConnectTimeout(FTP_CLIENT_TIME_OUT);

            // A refused or timed-out connection throws IOException here and is reported by the
            // handler below with code 1001.
            ftp.connect(this.server, this.port);

            if(!ftp.isConnected()){
                this.status = "Could not connect to server '"+this.server +"' using port '"+this.port+"'";
                return false;
            }

            Log.d(this.getClass().getSimpleName() ,"Ftp connection established to: " + this.server+ " on port "+ ftp.getRemotePort());

            if(!ftp.login(this.user, this.password)) {
                this.status = "Could not log in with the user '"+this.user +"' and given password";
                this.statusCode = 1002;
                return false;
            }

            Log.d(this.getClass().getSimpleName() ,"Ftp connection logged in with user "+this.user);

            ftp.setDataTimeout(FTP_CLIENT_TIME_OUT);

            // With no directory set, the file is stored in whatever working directory the server
            // gives after login.
            if (this.directory != null && !this.directory.equals("")) {

                if(!ftp.changeWorkingDirectory(this.directory)){
                    this.status = "Could not open directory '"+this.directory +"'";
                    this.statusCode = 1002;
                    return false;
                }

                Log.d(this.getClass().getSimpleName() ,"Ftp remote directory: "+directory);
            }


            // In passive mode the client opens the data connection itself, and binary type sends
            // the file's bytes without line-ending conversion.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setFileTransferMode(FTP.BINARY_FILE_TYPE);

            String remote = "";

            // An empty filename, which setConnection accepts, falls back to the local file's own
            // name.
            if("".equalsIgnoreCase(this.filename)){
                remote = file.getName();
            }else{
                remote = this.filename;
            }

            fis = new FileInputStream(file);

            boolean uploadOk = false;

            // This inner finally closes the stream as soon as the transfer ends, whether storeFile
            // returned or threw.
            try {
                Log.d(this.getClass().getSimpleName() ,"Start ftp uploading file '"+remote+ "'");

                uploadOk = ftp.storeFile(remote, fis);

                if(!uploadOk){
                    this.status = "Upload failed";
                    this.statusCode = 1002;
                    Log.d(this.getClass().getSimpleName() ,"Ftp client status is "+ftp.getStatus());

                }else{
                    this.statusCode = 200;
                    Log.d(this.getClass().getSimpleName() ,"The file is uploaded successfully.");
                }
            }finally{
                fis.close();
            }

            return uploadOk;


        } catch (FTPConnectionClosedException ftpEx) {
            Log.e(this.getClass().getSimpleName() ,"Error: " + ftpEx.getMessage());
            status = "Error: Directory not found \n" + ftpEx.getMessage();
            this.statusCode = 1001;
            ftpEx.printStackTrace();
        } catch (IOException ioEx) {
            Log.e(this.getClass().getSimpleName() ,"Error: " + ioEx.getMessage());
            status = "Error: "+ioEx.getMessage();
            this.statusCode = 1001;
            ioEx.printStackTrace();

        } finally {
            // Logout and disconnect run only on an open connection, and errors while closing are
            // only printed, so they never change the result already chosen.
            try {
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }

                if(fis!=null) {
                    fis.close();
                }

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        // Reached only after one of the exception handlers has run.
        return false;
    }
}
