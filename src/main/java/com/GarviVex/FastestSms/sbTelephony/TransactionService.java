/*
 * An incoming start command is turned into one task on a single worker thread. The task picks
 * retrieve or send by type and records success or failure. finish then moves back to the main
 * thread to announce the result and stop this start. retrieve and send talk to the MMSC through
 * httpConnection, which rereads TransactionSettings on each call. onCreate must set up
 * DownloadManager and RateController before any task asks for their instances.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs MMS transactions with the MMSC, one at a time on a worker thread. Extras: "uri" (the
 * stored message) and "type": NOTIFICATION_TRANSACTION after a WAP push (fetch now if
 * auto-download is on, else leave it to the Download button), RETRIEVE_TRANSACTION (fetch the
 * message at its content location), SEND_TRANSACTION (post the m-send-req in the outbox, then
 * move it to the sent box). Each transaction ends with TRANSACTION_COMPLETED_ACTION carrying
 * "state" (STATE_SUCCESS or STATE_FAILED) and "uri".
 */
public class TransactionService extends Service {

    private static final String TAG = "TransactionService";

    public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";

    public static final int NOTIFICATION_TRANSACTION = 0;
    public static final int RETRIEVE_TRANSACTION = 1;
    public static final int SEND_TRANSACTION = 2;

    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILED = 2;

    private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";
    private static final Uri SENT_URI = Uri.parse("content://mms/sent");

    private ExecutorService mWorker;
    private Handler mMainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs the transactions one after another, in the order they arrive.
        mWorker = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
        // Both must be set up here, before any task runs, because send relies on
        // RateController.getInstance returning an instance instead of null.
        DownloadManager.init(this);
        RateController.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Without a message Uri there is nothing to do, so this start is ended at once.
        if (intent == null || intent.getStringExtra("uri") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Uri uri = Uri.parse(intent.getStringExtra("uri"));
        // A missing type gives -1, which falls to the default branch and ends as STATE_FAILED.
        final int type = intent.getIntExtra("type", -1);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // On failure the broadcast carries the Uri it was given. On success it carries the
                // new Uri, which is the inbox copy or the sent box copy.
                Uri result = uri;
                int state = STATE_FAILED;
                try {
                    switch (type) {
                        case NOTIFICATION_TRANSACTION:
                            if (DownloadManager.getAutoDownloadState(
                                    PersistentSharedPreferences.getInstance(TransactionService.this),
                                    TransactionService.this)) {
                                result = retrieve(uri);
                            } else {
                                // With auto-download off the notification only waits for the user,
                                // and the transaction still reports STATE_SUCCESS.
                                DownloadManager.getInstance().markState(uri, DownloadManager.STATE_UNSTARTED);
                            }
                            break;
                        case RETRIEVE_TRANSACTION:
                            result = retrieve(uri);
                            break;
                        case SEND_TRANSACTION:
                            result = send(uri);
                            break;
                        default:
                            throw new MmsException("Unknown transaction type " + type);
                    }
                    state = STATE_SUCCESS;
                } catch (Exception e) {
                    Log.e(TAG, "Transaction " + type + " of " + uri + " failed", e);
                    // A failed send leaves the download state alone; only notifications and
                    // retrievals are marked as a transient failure.
                    if (type != SEND_TRANSACTION)
                        DownloadManager.getInstance().markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
                }
                finish(startId, result, state);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * stopSelf with a startId only stops the service when that id is the latest start, so queued
     * transactions keep it alive.
     */
    private void finish(final int startId, final Uri uri, final int state) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                getContentResolver().notifyChange(Telephony.Mms.CONTENT_URI, null);
                Intent done = new Intent(TRANSACTION_COMPLETED_ACTION);
                done.putExtra("state", state);
                done.putExtra("uri", uri.toString());
                sendBroadcast(done);
                stopSelf(startId);
            }
        });
    }

    /**
     * Fetches the message the stored m-notification-ind at uri points to (its ct_l), stores the
     * m-retrieve-conf in the inbox and removes the notification. Returns the stored message.
     */
    private Uri retrieve(Uri uri) throws Exception {
        DownloadManager.getInstance().markState(uri, DownloadManager.STATE_DOWNLOADING);
        String location;
        // ct_l holds the content location the notification points to.
        Cursor c = getContentResolver().query(uri, new String[] { "ct_l" }, null, null, null);
        if (c == null)
            throw new MmsException("No message at " + uri);
        try {
            if (!c.moveToFirst() || c.getString(0) == null)
                throw new MmsException("No content location for " + uri);
            location = c.getString(0);
        } finally {
            c.close();
        }

        // A location is given and no PDU, so this is a GET.
        byte[] response = httpConnection(location, null);
        GenericPdu conf = new PduParser(response).parse();
        if (conf == null || conf.getMessageType() != GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF)
            throw new MmsException("Not an m-retrieve-conf from " + location);

        Uri stored = PduPersister.getPduPersister(this).persist(conf, Uri.parse("content://mms/inbox"));
        // The notification row is deleted by id only after the retrieved message is stored, so a
        // failed fetch keeps it for another try.
        getContentResolver().delete(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                ContentUris.parseId(uri)), null, null);
        return stored;
    }

    /**
     * Posts the m-send-req stored at uri to the MMSC; with an Ok m-send-conf the message gets
     * its Message-ID and moves to the sent box. Returns its Uri in the sent box.
     */
    private Uri send(Uri uri) throws Exception {
        RateController rateController = RateController.getInstance();
        // Checked before posting. update is only called once the MMSC has answered, so a post that
        // throws is not counted.
        if (rateController.isLimitSurpassed())
            throw new MmsException("More than the hourly MMS limit");
        PduPersister persister = PduPersister.getPduPersister(this);
        GenericPdu req = persister.load(uri);
        // A null url makes httpConnection use the MMSC, and the PDU makes it a POST.
        byte[] response = httpConnection(null, new PduComposer().make(req));
        rateController.update();

        GenericPdu conf = new PduParser(response).parse();
        if (conf == null || conf.getMessageType() != GenericPdu.MESSAGE_TYPE_SEND_CONF)
            throw new MmsException("No m-send-conf for " + uri);
        int status = conf.getLong(GenericPdu.RESPONSE_STATUS).intValue();
        ContentValues values = new ContentValues(2);
        // The response status and Message-ID are saved before the status is checked, so a refused
        // message keeps its status in the outbox.
        values.put("resp_st", status);
        values.put("m_id", conf.getText(GenericPdu.MESSAGE_ID));
        getContentResolver().update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                ContentUris.parseId(uri)), values, null, null);
        if (status != GenericPdu.RESPONSE_STATUS_OK)
            throw new MmsException("MMSC refused " + uri + ": response status " + status);
        return persister.move(uri, SENT_URI);
    }

    /**
     * A GET of url (a content location), or with pdu a POST of it to the MMSC; through the MMS
     * proxy when the APN names one. Returns the response body.
     */
    private byte[] httpConnection(String url, byte[] pdu) throws IOException, MmsException {
        // Built fresh for each call, so a change to apn_mmsc applies to the next transaction.
        TransactionSettings settings = new TransactionSettings(this, null);
        if (url == null)
            url = settings.getMmscUrl();
        if (url == null)
            throw new MmsException("No MMSC set");
        HttpURLConnection connection;
        // Only the carrier APN path sets a proxy; an MMSC taken from apn_mmsc connects directly.
        if (settings.isProxySet()) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(settings.getProxyAddress(), settings.getProxyPort()));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection();
        }
        try {
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "*/*, " + MMS_CONTENT_TYPE);
            if (pdu != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", MMS_CONTENT_TYPE);
                // The body length is fixed in advance, so the PDU is streamed with a known length
                // and not buffered.
                connection.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = connection.getOutputStream();
                out.write(pdu);
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails the transaction.
            if (code != HttpURLConnection.HTTP_OK)
                throw new MmsException("HTTP " + code + " from " + url);
            return PduPersister.readAll(connection.getInputStream());
        } finally {
            // The body is fully read before the finally block runs, so disconnecting here loses
            // nothing.
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued run but takes no new ones.
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only through intents; binding is not supported.
        return null;
    }
}
