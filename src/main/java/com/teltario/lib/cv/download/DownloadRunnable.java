/*
 * Downloads one URL into a file for one of several option kinds and reports the outcome as a
 * Bundle to a DownloadCallback. A setter picks the option, and run() hands control to it; the
 * option is given this runnable so it can call download() and callback(). download() creates and
 * locks a ".temp" file beside the target, startDownload() fetches into it with up to two HTTP
 * attempts, and the temp file is renamed over the target only on success. The option decides
 * whether the body is streamed raw or read as text and encrypted, and it builds the success
 * Bundle. Timeouts, the cancel flag and the last fetched text are instance state shared across
 * calls.
 */
package com.teltario.lib.cv.download;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.cv.crypto.CryptoException;
import com.teltario.lib.cv.download.option.BannerOption;
import com.teltario.lib.cv.download.option.ContentZipOption;
import com.teltario.lib.cv.download.option.ImageOption;
import com.teltario.lib.cv.download.option.IndexOption;
import com.teltario.lib.cv.download.option.SetsOption;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataImage;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadRunnable implements Runnable {
    private static final String TAG = DownloadRunnable.class.getSimpleName();
    /**
     * Contract each option fulfils: runOption does the work on the run() thread, isNeedEncrypto
     * selects the encrypt path in startDownload, getSuccessResult builds the success Bundle, and
     * getID is used by cancel, logging and equals.
     */
    public interface DownloadOption {
        public void runOption();
        public String getID();
        public String getTag();
        public boolean isNeedEncrypto();
        public Bundle getSuccessResult(DownloadRunnable runnable);
    }

    private DownloadOption mOption;
    private DownloadCallback mCallback;
    private Context mContext;
    /**
     * Milliseconds for setReadTimeout. Each socket timeout adds 1000 to it, and the raised value
     * stays for later downloads on this instance.
     */
    private int mSocketTimeOut = Constants.Download.SOCKET_TIMEOUT;
    private int mConnectTimeOut = Constants.Download.CONNECT_TIMEOUT;
    /**
     * Volatile because cancel() is called from another thread while downloadFile reads it between
     * chunks.
     */
    private volatile boolean mCancelDownload = false;
    /**
     * Last text fetched on the encrypt path. It stays set even if encryption then fails.
     */
    private String mContentInfo = "";

    public DownloadRunnable(Context context, DownloadCallback callback){
        mContext = context;
        mCallback = callback;
    }

    /**
     * Each option setter replaces any earlier option, so only the last one set is run.
     */
    public DownloadRunnable setIndexOption(String indexUrl, String indexSavePath) {
        mOption = new IndexOption(indexUrl, indexSavePath, this);
        return this;
    }

    public Runnable setSetsOption(Context context, ContentVendor.ServerDispatcher cvSDP, ArrayList<ContentSet> contentSets, boolean needDownloadImage) {
        mOption = new SetsOption(context, cvSDP, contentSets, this, needDownloadImage);
        return this;
    }

    public Runnable setImageOption(ContentDataImage image, boolean isCDNCheck) {
        mOption = new ImageOption(image, this, isCDNCheck);
        return this;
    }

    public Runnable setBannerOption(ContentDataBanner banner) {
        mOption = new BannerOption(banner, this);
        return this;
    }

    public Runnable setContentZipOption(ContentDataItem item) {
        mOption = new ContentZipOption(item, this);
        return this;
    }

    public void setCallback(DownloadCallback callback){
        mCallback = callback;
    }

    public DownloadCallback getCallback() {
        return mCallback;
    }

    @Override
    public void run() {
        // mOption must have been set by one of the setters first, or this call throws a
        // NullPointerException.
        mOption.runOption();
    }

    public Bundle download(String url, String savePathString) {
        LogUtils.d(TAG, "download url = " + url);
        int retry = 0;
        Bundle resultBundle = null;
        // Two attempts to create the temp file, 100 ms apart. If both fail, the code still goes
        // on, and opening it in "rw" mode below can create it.
        int fileCreateCount = 2;
        File tempFile = new File(savePathString + ".temp");
        FileLock fileLock = null;
        RandomAccessFile raf = null;
        while (fileCreateCount > 0) {
            try{
                tempFile.getAbsoluteFile().getParentFile().mkdirs();
                tempFile.createNewFile();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                fileCreateCount --;
                LogUtils.e(TAG, "downloadTemp path " + tempFile + " mkdirs fail" + e.getMessage());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        try{
            raf = new RandomAccessFile(tempFile, "rw");
            FileChannel fcout = raf.getChannel();
            // Exclusive lock on the temp file for the whole transfer. The lock is held by the JVM,
            // so a second lock on the same file in this process throws
            // OverlappingFileLockException, which gives error 12.
            fileLock = fcout.lock();
            // Starts with two attempts. On the first call errorWhichRetry is 0, which is only
            // returned if the attempts run out.
            resultBundle = startDownload(url, tempFile, 2, 0);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            if(retry == 0){
                resultBundle = new DownloadResult()
                        .setError(14).getResult();
            }
        }catch (EOFException e){
            e.printStackTrace();
            if(retry == 0){
                resultBundle = new DownloadResult()
                        .setError(15).getResult();
            }
        }catch (ObjectStreamException e) {
            e.printStackTrace();
            if(retry == 0){
                resultBundle = new DownloadResult()
                        .setError(16).getResult();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(retry == 0){
                resultBundle = new DownloadResult()
                        .setError(6).getResult();
            }
        } catch (OverlappingFileLockException e) {
            e.printStackTrace();
            if (retry == 0) {
                resultBundle = new DownloadResult()
                        .setError(12).getResult();
            }
        } finally {
            File saveFile = new File(savePathString);
            // A null result or one holding KEY_ERROR_CODE counts as failure, so the partial temp
            // file is discarded and the target file is left as it was.
            if ((resultBundle == null || resultBundle.containsKey("KEY_ERROR_CODE")) && tempFile.exists()) {
                tempFile.delete();
            }
            // Only a temp file that survived the check is moved over the target, so a failed
            // download never replaces an existing good file.
            if (tempFile.exists()) {
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                tempFile.renameTo(saveFile);
            }
            // The lock is released after the rename, so the temp file stays locked until it has
            // been moved.
            releaseLock(fileLock, raf);
        }
        // Reached when startDownload returns null, for example when an option's getSuccessResult
        // returns null. The temp file was then already deleted above.
        if (resultBundle == null) {
            resultBundle = new DownloadResult().setError(12).getResult();
        }
        return resultBundle;
    }

    /**
     * Retries by recursion. For example, retry 2 becomes 1 and a socket timeout recurses with
     * retry 1, which becomes 0. A second timeout recurses with retry 0, which returns error 1, so
     * there are at most two HTTP attempts.
     */
    public Bundle startDownload(String url, File fileSave, int retry, int errorWhichRetry){
        if(retry == 0){
            return new DownloadResult()
                    .setError(errorWhichRetry).getResult();
        }
        --retry;
        HttpURLConnection connect = null;
        try {
            URL httpcacheurl = new URL(url);
            connect = (HttpURLConnection) httpcacheurl.openConnection();
            connect.setReadTimeout(mSocketTimeOut);
            connect.setConnectTimeout(mConnectTimeOut);
            int status = connect.getResponseCode();

            // Any status other than 200 fails at once with error 3 and the status attached,
            // without a retry.
            if(status != HttpURLConnection.HTTP_OK){
                return new DownloadResult()
                        .setError(3)
                        .setServerStatus(status)
                        .getResult();
            }

            int ContentLength = connect.getContentLength();

            // The encrypt path skips the length check and the CDN simulation, and any failure
            // there is not retried.
            if (mOption.isNeedEncrypto()) {
                boolean isSuccessed = downloadAndEncryptString(connect, fileSave);
                if (isSuccessed) {
                    return mOption.getSuccessResult(this);
                } else {
                    return new DownloadResult().setError(12).getResult();
                }
            }

            if(!downloadFile(connect, fileSave, ContentLength)) {
                return new DownloadResult().setError(7).getResult();
            }

            // checkFile only tests that the file exists. A CDN exception simulated through CVUtils
            // forces the retry path, which after the last attempt ends in error 4.
            if(!CVUtils.isSimulateCdnException() && checkFile(fileSave, ContentLength)){
                return mOption.getSuccessResult(this);
            }else{
                LogUtils.d(mOption.getTag(), "File size incorrect, retry time remain "+retry);
                return startDownload(url, fileSave,retry, 4);
            }

        } catch (SocketTimeoutException e) {
            LogUtils.d(mOption.getTag(), "Socket timeout, retry time remain "+retry);
            finishConnect(connect);
            // The read timeout is raised by one second before the next attempt.
            mSocketTimeOut += 1000;
            return startDownload(url, fileSave, retry, 1);
        } catch (SocketException e) {
            e.printStackTrace();
            return new DownloadResult()
                    .setError(18).getResult();
        } catch (ConnectTimeoutException e) {
            LogUtils.d(mOption.getTag(), "Connect timeout, retry time remain "+retry);
            finishConnect(connect);
            mConnectTimeOut += 1000;
            return startDownload(url, fileSave, retry, 2);
        } catch (SSLPeerUnverifiedException e) {
            LogUtils.d(TAG, "SSL Unverify url=" + url);
            return new DownloadResult().setError(5).getResult();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new DownloadResult().setError(10).getResult();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An EBUSY in the message means the target file was busy, which is reported apart from
            // a plain missing file.
            if (e.getMessage() != null && e.getMessage().contains("EBUSY")) {
                return new DownloadResult().setError(21).getResult();
            } else {
                return new DownloadResult().setError(14).getResult();
            }
        } catch (EOFException e) {
            e.printStackTrace();
            return new DownloadResult().setError(15).getResult();
        } catch (ObjectStreamException e) {
            e.printStackTrace();
            return new DownloadResult().setError(16).getResult();
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null && e.getMessage().contains("EHOSTUNREACH")) {
                return new DownloadResult().setError(11).getResult();
            } else {
                return new DownloadResult().setError(6).getResult();
            }
        } catch (CryptoException e) {
            e.printStackTrace();
            return new DownloadResult().setError(13).getResult();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally{
            // Also runs after the recursive retries. Calling disconnect twice on the same
            // connection is harmless because finishConnect swallows any exception.
            finishConnect(connect);
        }
        return new DownloadResult().setError(errorWhichRetry).getResult();
    }

    /**
     * Returns false only when the transfer was cancelled, which startDownload turns into error 7.
     * Read and write errors propagate as IOException after the streams are closed.
     */
    private boolean downloadFile(HttpURLConnection connect, File fileSave, int ContentLength) throws IOException {
        InputStream in = new BufferedInputStream(connect.getInputStream());
        FileOutputStream fos = new FileOutputStream(fileSave);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            byte[] data = new byte[8192];

            int len = 0;
            // Only content zip downloads report progress and can be cancelled; other options
            // stream to the end.
            if(mOption instanceof ContentZipOption){
                int readLength = 0;
                int lastSentPercent = 0;
                int sentPercent = 0;
                while ((len = in.read(data)) != -1) {
                    if(mCancelDownload){
                        return false;
                    }
                    bos.write(data, 0, len);
                    // Flushing after each chunk keeps the file on disk as long as the bytes read
                    // so far.
                    bos.flush();
                    readLength += len;
                    sentPercent = getPercentage(readLength, ContentLength);
                    // Each callback reports the previous percentage. For example, with a length of
                    // 20000 and 8192-byte reads: 40% gives callback(0), 81% gives callback(40),
                    // and 100% gives callback(81). The call after the loop then sends 100.
                    if(sentPercent > lastSentPercent){
                        callbackProgess(lastSentPercent);
                        lastSentPercent = sentPercent;
                    }
                }
                // Without a known length every percentage is 0, so this single call with 0 is the
                // only progress report.
                callbackProgess(lastSentPercent);
            }else{
                while ((len = in.read(data)) != -1) {
                    bos.write(data, 0, len);
                    bos.flush();
                }
            }

            return true;
        }catch (IOException e){
            throw e;
        } finally {
            finishFile(in, bos, fos);
        }
    }

    private boolean downloadAndEncryptString(HttpURLConnection connect, File fileSave) throws IOException,CryptoException {
        // readLine drops line terminators, so the body is stored as one line without newlines.
        // A read error yields empty text, so partial text is never encrypted. Empty text throws
        // and becomes error 6.
        mContentInfo = getStringFromInputStream(connect.getInputStream());

        if (TextUtils.isEmpty(mContentInfo)) throw new IOException("#Download index string is empty or null.");

        CVCryptoManager cm = new CVCryptoManager();
        // Any return value other than 1 counts as failure and becomes error 13 through
        // CryptoException.
        int encryptResult = cm.encrypt(mContext, mContentInfo, fileSave.getAbsolutePath());
        if (encryptResult != 1) throw new CryptoException("Excrypto error...");
        LogUtils.d(TAG, "encrypt result = " + encryptResult);
        return true;
    }

    private String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // No charset is given, so bytes are decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error discards everything read so far, so callers get either all the text or
            // an empty string.
            sb.setLength(0);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private void finishConnect(HttpURLConnection urlconnection){
        if(urlconnection != null){
            try {
                urlconnection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    private void closeObject(Closeable obj){
        if(obj != null){
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishFile(InputStream in, BufferedOutputStream bos, FileOutputStream fos) {
        closeObject(in);
        closeObject(bos);
        closeObject(fos);
    }

    protected boolean checkFile(File extoragefile, int ContentLength){
        LogUtils.d(mOption.getTag(), extoragefile.getPath() + " exist : " + extoragefile.exists());
        LogUtils.d(mOption.getTag(),"Download image file size : "+ContentLength);

        // ContentLength is only logged; a short file still passes as long as it exists.
        return extoragefile.exists();
    }

    public void callback(Bundle result){
        callback(result, false);
    }

    public void callback(Bundle result, boolean isCDNCheck) {
        if(mCallback != null){
            // Success is decided only by the KEY_SUCCESS key. A null result goes to callbackFail
            // as null.
            if(result != null && result.containsKey("KEY_SUCCESS")){
                // CDN-check results use the three-argument success callback tagged as coming from
                // the network.
                if (isCDNCheck) {
                    mCallback.callbackSUCCESS(result, isCDNCheck, Constants.DOWNLOAD_TYPE.FROM_NETWORK);
                } else {
                    mCallback.callbackSUCCESS(result);
                }
            }else{
                mCallback.callbackFail(result);
            }
        }
    }

    /**
     * Returns its argument unchanged; nothing happens when the callback was removed.
     */
    public int callbackProgess(int progress){
        if(mCallback != null){
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PROGRESS", progress);
            mCallback.callbackProgress(bundle);
        }
        return progress;
    }

    /**
     * Float division avoids integer truncation to 0. For example, 512 of 2048 gives 25. The cap at
     * 100 covers servers that send more bytes than Content-Length, and an unknown length of -1
     * gives 0.
     */
    private int getPercentage(int readLength, int contentLength){
        if (readLength == 0 || contentLength <= 0){
            return 0;
        }
        int percentage = (int) (((float) readLength / contentLength) * 100);
        if(percentage > 100){
            percentage = 100;
        }
        return percentage;
    }

    /**
     * Each step is guarded, so it can be called with a null lock or file, or after the channel was
     * already closed.
     */
    private void releaseLock(FileLock fl, RandomAccessFile raf) {
        try {
            if (fl != null && fl.isValid()) {
                fl.release();
            }
            if (raf != null && raf.getChannel().isOpen()) {
                raf.getChannel().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only sets the flag. It stops a content zip download at the next chunk and has no effect on
     * other options or on a transfer already finished.
     */
    public void cancel() {
        LogUtils.i(mOption.getTag(), "Cancel downloading item:"+mOption.getID());
        mCancelDownload = true;
    }

    public String getID(){
        return mOption.getID();
    }

    /**
     * After this, results and progress from a running download are dropped.
     */
    public void removeCallback() {
        mCallback = null;
    }

    public String getContentInfo() {
        return mContentInfo;
    }

    /**
     * Two runnables are equal when their options report the same ID. Both must have an option set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DownloadRunnable) {
            return ((DownloadRunnable) obj).getID().equals(getID());
        }
        return false;
    }
}
