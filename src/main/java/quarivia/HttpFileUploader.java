/*
 * Uploads one local file to an HTTP or HTTPS endpoint as a multipart form post, running as the
 * body of its own thread. The constructors only store settings. The first two use the PhoneCore
 * default and fallback URLs and carry a delete mode plus call details, while the last two take an
 * explicit URL or none and never delete. run resolves the URL, expands placeholder tokens in both
 * the URL and the upload name, streams the file, reads the response code, reports the result to
 * PhoneCore through sendCommand and the log, and finally may delete the local file.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpFileUploader extends Thread
{
    /**
     * Must be non-null by the time run executes, since nearly every step calls into it.
     */
    PhoneCore phone = null;
    String filePath = "";
    String uploadName = "";
    /**
     * Only the value 2 triggers deletion after a successful upload; the default 3, used by the
     * constructors without this parameter, never deletes.
     */
    int deleteMode = 3;
    /**
     * When true, an empty url is replaced by the PhoneCore default URL and then by its fallback
     * URL; when false, url is used as given.
     */
    boolean useDefaults = false;
    /**
     * May contain placeholder tokens such as FILENAME, DATETIME or CALLID, which run replaces
     * before connecting.
     */
    String url = "";
    /**
     * The call details are substituted into the URL and name only when non-empty, but they are
     * always sent as X- request headers, empty or not.
     */
    String callId = "";
    String user = "";
    String caller = "";
    String called = "";

    public HttpFileUploader(final String filePath, final String fname, final PhoneCore phone, final int deleteMode) {
        super();
        try {
            this.phone = phone;
            this.setName("HTTPUp");
            this.useDefaults = true;
            this.filePath = filePath;
            this.uploadName = fname;
            this.deleteMode = deleteMode;
        }
        catch (Throwable e) {
            this.phone.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpFileUploader(final String filePath, final String fname, final PhoneCore phone, final int deleteMode, final String callId, final String user, final String caller, final String called) {
        super();
        try {
            this.phone = phone;
            this.setName("HTTPU4p");
            this.useDefaults = true;
            this.filePath = filePath;
            this.uploadName = fname;
            this.deleteMode = deleteMode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;
        }
        catch (Throwable e) {
            this.phone.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpFileUploader(final String url, final String filePath, final String fname, final PhoneCore phone) {
        super();
        try {
            this.phone = phone;
            this.setName("HTTPUp2");
            this.useDefaults = false;
            this.url = url;
            this.filePath = filePath;
            this.uploadName = fname;
        }
        catch (Throwable e) {
            this.phone.logError(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Looks up the shared PhoneCore itself; the null check in the catch matters because phone
     * stays null if getInstance is the call that failed.
     */
    public HttpFileUploader(final String filePath, final String fname) {
        super();
        try {
            this.phone = PhoneCore.getInstance();
            this.setName("HTTPUp2");
            this.useDefaults = false;
            this.filePath = filePath;
            this.uploadName = fname;
        }
        catch (Throwable e) {
            if (this.phone != null) {
                this.phone.logError(2, "HTTPUpload ctor3", e);
            }
        }
    }

    /**
     * Runs the upload on this thread. All failures are reported through sendCommand and the log
     * instead of being thrown, and the local file may be deleted afterwards, only when the upload
     * succeeded.
     */
    public void run() {
        int stage = 0;
        boolean ok = false;
        try {
            try {
                this.phone.beginTask("HTTPFileUpload");
                Utils.prepare();
                // An empty path falls back to the upload name, and if both are empty run returns
                // before any message is sent or any file is deleted.
                if (this.filePath.length() < 1) {
                    this.filePath = this.uploadName;
                }
                if (this.filePath.length() < 1) {
                    return;
                }
                this.phone.markState("http9");
                URLConnection conn = null;
                OutputStream outputStream = null;
                PrintWriter writer = null;
                BufferedInputStream fis = null;
                final String charset = "UTF-8";
                final String param = "filename";
                // The current time in hexadecimal serves as the multipart boundary, e.g. a count
                // of 1000 milliseconds would give 3e8.
                final String boundary = Long.toHexString(System.currentTimeMillis());
                final String CRLF = "\r\n";
                // stage records how far the upload got, for the error log
                stage = 2;
                try {
                    stage = 3;
                    String uploadUrl = this.url;
                    // Two separate checks, so the fallback URL is used only when the default URL
                    // is also empty.
                    if (uploadUrl.length() < 1 && this.useDefaults) {
                        uploadUrl = this.phone.defaultUrl;
                    }
                    if (uploadUrl.length() < 1 && this.useDefaults) {
                        uploadUrl = this.phone.fallbackUrl;
                    }
                    if (this.uploadName.length() < 1) {
                        this.uploadName = this.phone.expand(this.filePath);
                    }
                    else {
                        this.uploadName = this.phone.expand(this.uploadName);
                    }
                    stage = 4;
                    // Only the first FILENAME, or else the first THEFILE, is replaced, and the
                    // skip length matches the token found: 8 for FILENAME and 7 for THEFILE. For
                    // example a URL ending in ?f=FILENAME with name rec.wav ends in ?f=rec.wav.
                    int index = uploadUrl.indexOf("FILENAME");
                    if (index < 0) {
                        index = uploadUrl.indexOf("THEFILE");
                    }
                    if (index >= 0) {
                        stage = 5;
                        uploadUrl = uploadUrl.substring(0, index) + this.uploadName + uploadUrl.substring(index + (uploadUrl.startsWith("THEFILE", index) ? 7 : 8));
                    }
                    // DATETIME and DATE_TIME are replaced before DATE and TIME, since DATE and
                    // TIME also occur inside those longer tokens and would otherwise split them.
                    if (uploadUrl.indexOf("DATETIME") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "DATETIME", PhoneCore.dateTime());
                    }
                    if (uploadUrl.indexOf("DATE_TIME") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "DATE_TIME", PhoneCore.dateTime());
                    }
                    if (uploadUrl.indexOf("DATE") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "DATE", PhoneCore.dateOnly());
                    }
                    if (uploadUrl.indexOf("TIME") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "TIME", PhoneCore.timeOnly());
                    }
                    if (uploadUrl.indexOf("SERVER") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "SERVER", this.phone.getStringSetting(this.phone.getIntSetting(5343)));
                    }
                    if (uploadUrl.indexOf("DATE") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "DATE", PhoneCore.dateTime());
                    }
                    // The call tokens are replaced only when a value was supplied, so with an
                    // empty callId a CALLID token stays in the URL as literal text.
                    if (this.callId.length() > 0 && uploadUrl.indexOf("CALLID") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && uploadUrl.indexOf("USER") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && uploadUrl.indexOf("CALLER") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && uploadUrl.indexOf("CALLED") >= 0) {
                        uploadUrl = this.phone.replaceToken(uploadUrl, "CALLED", this.called);
                    }
                    // The shared counter is incremented under a lock on PhoneCore.class so
                    // concurrent uploads each get a distinct value; it advances on every run, even
                    // when the name has no COUNTER token.
                    final int count;
                    synchronized (PhoneCore.class) {
                        count = ++PhoneCore.counter;
                    }
                    // The upload name gets the same replacements as the URL plus COUNTER; the
                    // result names the file part and fills the X-filename header.
                    if (this.uploadName.indexOf("COUNTER") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "COUNTER", PhoneCore.intToString(count));
                    }
                    if (this.uploadName.indexOf("DATETIME") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "DATETIME", PhoneCore.dateTime());
                    }
                    if (this.uploadName.indexOf("DATE_TIME") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "DATE_TIME", PhoneCore.dateTime());
                    }
                    if (this.uploadName.indexOf("DATE") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "DATE", PhoneCore.dateOnly());
                    }
                    if (this.uploadName.indexOf("TIME") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "TIME", PhoneCore.timeOnly());
                    }
                    if (this.uploadName.indexOf("SERVER") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "SERVER", this.phone.getStringSetting(this.phone.getIntSetting(5343)));
                    }
                    if (this.uploadName.indexOf("DATE") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "DATE", PhoneCore.dateTime());
                    }
                    if (this.callId.length() > 0 && this.uploadName.indexOf("CALLID") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && this.uploadName.indexOf("USER") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && this.uploadName.indexOf("CALLER") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && this.uploadName.indexOf("CALLED") >= 0) {
                        this.uploadName = this.phone.replaceToken(this.uploadName, "CALLED", this.called);
                    }
                    this.phone.log(this.phone.eventLevel, "EVENT, http upload to: " + uploadUrl + " from file: " + this.filePath + " (" + this.uploadName + ")");
                    stage = 6;
                    int tot = 0;
                    // Only URLs starting with exactly https or HTTPS call ensureTls before the
                    // connection is opened.
                    if (uploadUrl.indexOf("https") == 0 || uploadUrl.indexOf("HTTPS") == 0) {
                        this.phone.ensureTls();
                    }
                    final URL u = new URL(uploadUrl);
                    conn = u.openConnection();
                    stage = 6001;
                    conn.setDoOutput(true);
                    stage = 6002;
                    // Connecting waits up to 10 seconds and each read up to 20 seconds.
                    conn.setConnectTimeout(10000);
                    conn.setAllowUserInteraction(false);
                    conn.setReadTimeout(20000);
                    // Headers are set here, before getOutputStream connects, because request
                    // properties cannot be changed once the connection is open.
                    conn.setRequestProperty("X-type", "fileupload");
                    conn.setRequestProperty("X-filename", this.uploadName);
                    conn.setRequestProperty("X-user", this.user);
                    conn.setRequestProperty("X-caller", this.caller);
                    conn.setRequestProperty("X-called", this.called);
                    conn.setRequestProperty("X-callid", this.callId);
                    conn.setRequestProperty("X-server", this.phone.getStringSetting(this.phone.getIntSetting(5343)));
                    stage = 600210;
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    stage = 60021;
                    outputStream = conn.getOutputStream();
                    stage = 6003;
                    // The writer and the raw stream share one underlying stream, and append does
                    // not trigger autoflush, so each text section is flushed explicitly before raw
                    // file bytes are written; otherwise buffered headers could land after the file
                    // data.
                    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
                    stage = 6004;
                    // First part: a text field named param whose value is the word filename.
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(param).append(CRLF).flush();
                    stage = 6005;
                    final File file = new File(this.filePath);
                    stage = 6006;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + this.uploadName + "\"").append(CRLF);
                    String contentType = "";
                    // The extension checks require indexOf greater than zero, so the extension may
                    // appear anywhere after the first character: a.wav.bak counts as WAV, while a
                    // name starting with .wav does not.
                    if (this.uploadName.indexOf(".wav") > 0) {
                        contentType = "audio/x-wav";
                    }
                    else if (this.uploadName.indexOf(".mp3") > 0) {
                        contentType = "audio/mpeg";
                    }
                    else if (this.uploadName.indexOf(".gsm") > 0) {
                        contentType = "audio/x-gsm";
                    }
                    else if (this.uploadName.indexOf(".ogg") > 0) {
                        contentType = "audio/ogg";
                    }
                    // Unknown extensions are guessed from the local file's name, and anything
                    // still unknown is sent as application/octet-stream.
                    if (contentType.length() < 1) {
                        try {
                            contentType = URLConnection.guessContentTypeFromName(file.getName());
                        }
                        catch (Throwable t) {}
                    }
                    if (contentType == null || contentType.length() < 1) {
                        contentType = "application/octet-stream";
                    }
                    writer.append("Content-Type: " + contentType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                    stage = 6007;
                    fis = new BufferedInputStream(new FileInputStream(this.filePath));
                    stage = 6008;
                    stage = 11;
                    // The file is copied in 2048 byte chunks; tot counts only file bytes, not
                    // multipart headers, so an empty file leaves tot at 0.
                    final byte[] buf = new byte[2048];
                    int nRead;
                    while ((nRead = fis.read(buf)) != -1) {
                        outputStream.write(buf, 0, nRead);
                        tot += nRead;
                    }
                    stage = 6009;
                    try {
                        outputStream.flush();
                    }
                    catch (Throwable flushError) {
                        this.phone.logException(5, "http uplopad flush a", flushError);
                    }
                    // The closing CRLF and the boundary followed by two dashes end the multipart
                    // body.
                    writer.append(CRLF).flush();
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    stage = 6010;
                    try {
                        writer.flush();
                    }
                    catch (Throwable flushError) {
                        this.phone.logException(5, "http uplopad flush b", flushError);
                    }
                    try {
                        outputStream.flush();
                    }
                    catch (Throwable flushError) {
                        this.phone.logException(5, "http uplopad flush c", flushError);
                    }
                    int resp = 0;
                    // For a non-HTTP connection the cast fails here; that is caught, resp stays 0
                    // and the upload counts as failed.
                    try {
                        // Reading the response code is what completes the request.
                        resp = ((HttpURLConnection)conn).getResponseCode();
                        this.phone.log(5, "EVENT, http response: " + PhoneCore.intToString(resp));
                    }
                    catch (Throwable responseError) {
                        this.phone.logException(4, "http uplopad cannot obtain response code", responseError);
                    }
                    stage = 6011;
                    // Success needs sent bytes and a 2xx answer.
                    if (tot > 0 && resp / 100 == 2) {
                        ok = true;
                        this.phone.sendCommand("VREC,-1,3,3," + uploadUrl + ",uploaded " + PhoneCore.intToString(tot) + " bytes,AUTO");
                        this.phone.log(this.phone.eventLevel, "EVENT, http upload finished successfully " + PhoneCore.intToString(tot) + " bytes for http upload to: " + uploadUrl + " from file: " + this.filePath + " (" + this.uploadName + ")");
                    }
                    else {
                        // For example 201 passes since 201/100 is 2, while 302 or a missing code
                        // of 0 fails; the message tells a bad response apart from zero bytes sent.
                        this.phone.sendCommand("VREC,-1,4,3," + uploadUrl + "," + (tot > 0 ? "upload error http response " + PhoneCore.intToString(resp) : "no upload data") + ",AUTO");
                        this.phone.log(this.phone.eventLevel, "WARNING, http no data uploaded " + PhoneCore.intToString(tot) + " bytes for http upload to: " + uploadUrl + " from file: " + this.filePath + " (" + this.uploadName + ")");
                    }
                }
                catch (Throwable uploadError) {
                    if (uploadError != null) {
                        // Error reports use the configured url field, not the expanded uploadUrl, and
                        // pass both through sanitize before they are embedded in the
                        // comma-separated command.
                        this.phone.sendCommand("VREC,-1,4,3," + this.phone.sanitize(this.url) + "," + this.phone.sanitize("upload error " + uploadError.getMessage()) + ",AUTO");
                    }
                    else {
                        this.phone.sendCommand("VREC,-1,4,3," + this.phone.sanitize(this.url) + ",upload error,AUTO");
                    }
                    this.phone.logError(2, "http uplopad error1 (" + this.uploadName + " " + PhoneCore.intToString(stage) + ")", uploadError);
                }
                // Streams are closed after either outcome of the upload attempt, and close
                // failures are only logged.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        }
                        catch (Throwable ignored) {}
                    }
                }
                catch (Throwable closeError) {
                    this.phone.logException(5, "http uplopad close err " + this.uploadName, closeError);
                }
            }
            catch (Throwable runError) {
                // Failures outside the upload block, such as in beginTask or Utils.prepare, are
                // reported the same way with an x added to the message.
                if (runError != null) {
                    this.phone.sendCommand("VREC,-1,4,3," + this.phone.sanitize(this.url) + "," + this.phone.sanitize("upload error x " + runError.getMessage()) + ",AUTO");
                }
                else {
                    this.phone.sendCommand("VREC,-1,4,3," + this.phone.sanitize(this.url) + ",upload error x,AUTO");
                }
                this.phone.logError(2, "http uplopad error4 " + this.uploadName, runError);
            }
            try {
                // Deletion happens only for successful default-URL uploads with deleteMode 2. It
                // also removes the files of the same name with the wav, mp3, ogg and gsm
                // extensions, and clears lastFile.
                if (this.useDefaults && this.deleteMode == 2 && ok) {
                    this.phone.log(5, "EVENT, removing local file " + this.filePath);
                    this.phone.deleteFile(this.filePath);
                    this.phone.deleteFile(this.phone.withExtension(this.filePath, "wav"));
                    this.phone.deleteFile(this.phone.withExtension(this.filePath, "mp3"));
                    this.phone.deleteFile(this.phone.withExtension(this.filePath, "ogg"));
                    this.phone.deleteFile(this.phone.withExtension(this.filePath, "gsm"));
                    this.phone.lastFile = "";
                }
                else {
                    this.phone.log(5, "EVENT, not removing local file " + this.filePath);
                }
            }
            catch (Throwable deleteError) {
                this.phone.logError(2, "http uplopad error5 " + this.uploadName, deleteError);
            }
        }
        catch (Throwable fatalError) {
            // Last-resort catch for failures in the reporting and deletion code itself, e.g. a
            // null phone; it logs a fixed marker through the static logger because phone may be
            // unusable here.
            PhoneCore.logFatal("FATALCATCH: hv564ddsdhhh");
        }
    }
}
