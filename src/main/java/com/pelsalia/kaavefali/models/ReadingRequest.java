/*
 * Persists a reading request in the "readingrequest" table through ORMLite, keyed by a
 * caller-assigned long id. It links to a required Submission and an optional Reading, and it finds
 * its ReadingChat by querying on its own id. Dates are kept as epoch milliseconds. The teller and
 * the reading mode fall back to defaults when they are not stored. A recording is downloaded from
 * recordingUrl into a file in the app's external files directory, named from the id and the
 * teller. deleteAll removes the reading, then that file, then this row.
 */
package com.pelsalia.kaavefali.models;

import android.app.Application;
import android.content.Context;

import com.pelsalia.kaavefali.HTTPHelper;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "readingrequest")
public class ReadingRequest extends BaseDaoEnabled<ReadingRequest, Long> {
    private static final String TAG = LogUtils.makeLogTag("ReadingRequest");

    public static final String FIELD_ID = "_id";
    /**
     * The caller assigns this primary key. It also appears in the recording filename and is the
     * value that getReadingChat matches on.
     */
    @DatabaseField(id = true, columnName = ReadingRequest.FIELD_ID)
    long id;
    @DatabaseField(foreign = true, canBeNull = false)
    Submission submission;
    @DatabaseField(foreign = true)
    Reading reading;
    /**
     * Both dates are stored as epoch milliseconds. The getters wrap them in Date objects and
     * return null when no value is set.
     */
    @DatabaseField
    Long dateCreated;
    @DatabaseField
    Long dateClosed;
    @DatabaseField(canBeNull = true)
    String requestedTeller;
    /**
     * When this is null, getReadingMode derives a mode from the teller.
     */
    @DatabaseField(canBeNull = true)
    KaaveFaliApplication.ReadingMode readingMode;
    @DatabaseField
    String comment;
    @DatabaseField
    String reply;
    @DatabaseField(canBeNull = false)
    boolean isValid;
    @DatabaseField
    String url;
    @DatabaseField(canBeNull = true)
    String recordingUrl;
    @DatabaseField(canBeNull = false)
    boolean expedited;
    @DatabaseField(canBeNull = true)
    Boolean interactive;

    /**
     * ORMLite needs this no-argument constructor to build instances from rows.
     */
    ReadingRequest() {
    }

    /**
     * dateCreated must be non-null, because getTime is called on it. id and isValid are unboxed
     * into primitives, so a null in either throws a NullPointerException. A null expedited or
     * interactive becomes false.
     */
    public ReadingRequest(Long id, Submission submission, Date dateCreated, String requestedTeller, KaaveFaliApplication.ReadingMode readingMode,
                          Reading reading,
                          String comment,
                          String reply,
                          Boolean isValid,
                          String url,
                          String recordingUrl,
                          Boolean expedited,
                          Boolean interactive) {
        this.id = id;
        this.submission = submission;
        this.requestedTeller = requestedTeller;
        this.readingMode = readingMode;
        this.reading = reading;
        this.dateCreated = dateCreated.getTime();
        this.comment = comment;
        this.reply = reply;
        this.isValid = isValid;
        this.url = url;
        this.recordingUrl = recordingUrl;
        this.expedited = (expedited == null) ? false : expedited;
        this.interactive = (interactive != null) ? interactive : false;
    }

    public boolean save(Context context, Dao<ReadingRequest, Long> dao) {
        // The DAO is attached so that refresh and delete work on this instance. SQL errors are
        // logged and return false.
        this.setDao(dao);

        try {
            dao.createOrUpdate(this);

            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
        }

        return false;
    }

    /**
     * The linked reading is deleted first, then the recording file, then this row. If deleting the
     * reading throws, the exception propagates and this row stays. An error while deleting the
     * file is only logged. A null reading fails the instanceof test and is skipped.
     */
    public void deleteAll() throws Exception {
        if (reading instanceof Reading) {
            reading.delete();
        }

        File recordingFile = getRecordingFile();
        if (recordingFile != null && recordingFile.exists()) {
            try {
                recordingFile.delete();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        this.delete();
    }

    public long getId() {
        return id;
    }

    public Submission getSubmission() {
        // A null name means only the submission's id has been loaded, so it is refreshed from the
        // database. A failed refresh is logged, and the partial object is returned.
        if (submission != null && submission.getName() == null) {
            try {
                submission.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return submission;
    }

    public Reading getReading() {
        // The same lazy reload as for the submission, triggered by a missing creation date.
        if (reading != null && reading.getDateCreated() == null) {
            try {
                reading.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return reading;
    }

    /**
     * This queries the ReadingChat table for a row whose readingRequest_id column equals this id,
     * passing the value as a bound SelectArg. It returns the first match. It returns null when
     * there is no match or the query fails; failures are logged.
     */
    public ReadingChat getReadingChat() {

        KaaveFaliApplication context = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        ReadingChat readingChat = null;
        try {
            QueryBuilder<ReadingChat, String> queryBuilder = context.getDatabaseHelper().getReadingChatDataDao().queryBuilder();
            Where<ReadingChat, String> where = queryBuilder.where();
            SelectArg selectArg = new SelectArg();
            where.eq("readingRequest_id", selectArg);
            selectArg.setValue(this.getId());
            PreparedQuery<ReadingChat> preparedQuery = queryBuilder.prepare();
            readingChat = context.getDatabaseHelper().getReadingChatDataDao().queryForFirst(preparedQuery);
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }

        return readingChat;
    }

    public String getComment() {
        return comment;
    }

    public Date getDateCreated() {
        if (dateCreated != null) {
            return new Date(dateCreated);
        }

        return null;
    }

    public Date getDateClosed() {
        if (dateClosed != null) {
            return new Date(dateClosed);
        }

        return null;
    }

    public String getReply() {
        return reply;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        this.isValid = valid;
    }

    public boolean isExpedited() {
        return expedited;
    }

    public void setExpedited(boolean expedited) {
        this.expedited = expedited;
    }

    public Boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public String getRecordingUrl() {
        return this.recordingUrl;
    }

    public void setReading(Reading reading) {
        this.reading = reading;
    }

    public void setDateClosed(Date dateClosed) {
        // A null argument fails the instanceof test and clears the closing date.
        if (dateClosed instanceof Date) {
            this.dateClosed = dateClosed.getTime();
        } else {
            this.dateClosed = null;
        }
    }

    public String getRequestedTeller() {
        // A stored null falls back to the fixed default teller. This default also drives
        // getReadingMode and the recording filename.
        if (requestedTeller == null) {
            return "isabel";
        } else {
            return requestedTeller;
        }
    }

    public void setRequestedTeller(String requestedTeller) {
        this.requestedTeller = requestedTeller;
    }

    public KaaveFaliApplication.ReadingMode getReadingMode() {
        KaaveFaliApplication.ReadingMode readingMode;

        // An explicitly stored mode wins. Otherwise, the default teller gives TEXT and any other
        // teller gives VOCAL. For example, a null teller with no stored mode resolves to TEXT.
        if (this.readingMode == null) {
            if (getRequestedTeller().equals("isabel")) {
                readingMode = KaaveFaliApplication.ReadingMode.TEXT;
            } else {
                readingMode = KaaveFaliApplication.ReadingMode.VOCAL;
            }
        } else {
            readingMode = this.readingMode;
        }

        return readingMode;
    }

    public void setReadingMode(KaaveFaliApplication.ReadingMode readingMode) {
        this.readingMode = readingMode;
    }

    /**
     * The async HTTP client fetches recordingUrl. Its callbacks are forwarded to the optional
     * handler, which may be null.
     */
    public void downloadRecording(RecordingDownloadResponseHandler handler) {
        HTTPHelper.getInstance().downloadFile(this.getRecordingUrl(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // This overwrites any existing recording file. On a write error the partial file
                // is removed and the handler's onFailure is called instead.
                try (OutputStream stream = new FileOutputStream(getRecordingFile())) {
                    stream.write(responseBody);
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                    getRecordingFile().delete();
                    if (handler != null) {
                        handler.onFailure();
                    }
                    return;
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (handler != null) {
                    handler.onFailure();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The handler receives a fraction between 0 and 1: 512 of 2048 bytes gives 0.25.
                // No progress is reported when the total size is not positive, which also avoids
                // dividing by zero.
                if (handler != null && totalSize > 0) {
                    handler.onProgress(1.0f * bytesWritten / totalSize);
                }
            }
        });
    }

    /**
     * This checks whether the recording has already been downloaded, at the path built by
     * getRecordingFile.
     */
    public boolean hasRecordingFile() {
        File file = getRecordingFile();

        if (file != null) {
            return file.exists();
        }

        return false;
    }

    public File getRecordingFile() {
        Application context = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // getRecordingFile builds the path each time from the app's external files directory; it
        // does not create the file.
        return new File(context.getExternalFilesDir(null), this.getRecordingFilename());
    }

    private String getRecordingFilename() {
        // For example, id 42 with no stored teller gives "42-isabel-recording.mp3". Changing the
        // teller therefore changes where the recording is looked up.
        return getId() + "-" + getRequestedTeller() + "-recording.mp3";
    }

    /**
     * Receives the outcome of downloadRecording. onProgress gets a fraction between 0 and 1. A
     * write failure after a successful transfer also ends in onFailure.
     */
    public interface RecordingDownloadResponseHandler {
        void onSuccess();

        void onFailure();

        void onProgress(float progress);
    }
}
