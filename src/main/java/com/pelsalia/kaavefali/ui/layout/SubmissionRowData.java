/*
 * Builds the display data for one submission row from the cursor's current row and the local
 * database. Id, date, name, entertainment type and status come from columns; then a thumbnail, the
 * set of requested tellers and a status rolled up from child summaries are added. A row is
 * deletable only when its final status is INVALID or READ. Equality and hash use only the
 * submission id, which lets the adapter's pending and removed collections match rows rebuilt from
 * later cursor reads.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.Submission.Status;
import com.pelsalia.kaavefali.tellers.EntertainmentType;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SubmissionRowData extends KaaveRowData {

    private Long submissionId;
    private Date submissionDate;
    private String name;
    private Bitmap thumbnail;
    /**
     * These defaults stay when the column is null or names no known constant, because the parses
     * below swallow the exception.
     */
    private Status status = Status.UNDEFINED;
    private EntertainmentType entertainmentType = EntertainmentType.COFFEE;
    /**
     * Insertion-ordered without duplicates; the first entry is the persona or the requested
     * teller.
     */
    private Set<String> requestedTellers = new LinkedHashSet<>();
    private Map<String, Submission.Status> childSummaries;
    private boolean deletable;

    public SubmissionRowData(Cursor cursor, Map<String, Integer> fields) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();
        // Thumbnails are requested at a quarter of the screen width, e.g. 270 px on a 1080 px
        // screen.
        int imageWidth = context.getResources().getDisplayMetrics().widthPixels;
        submissionId = cursor.getLong(fields.get("_id"));
        submissionDate = new Date(cursor.getLong(fields.get("submissionDate")));
        name = cursor.getString(fields.get("name"));
        try {
            entertainmentType = EntertainmentType.valueOf(cursor.getString(fields.get("entertainmentType")));
        } catch (Exception ignored) {
        }
        try {
            status = Status.valueOf(cursor.getString(fields.get("status")));
        } catch (Exception ignored) {
        }
        // COUNSEL rows get no thumbnail, leaving it null.
        if (entertainmentType != EntertainmentType.COUNSEL)
            thumbnail = Submission.getImage(submissionId, submissionDate, application, Submission.ImageType.TMB, imageWidth / 4);
        String requestedTeller;
        // A non-empty persona is preferred; otherwise the requestedTeller column is added as read.
        if ((requestedTeller = cursor.getString(fields.get("tellerPersona"))) != null && !requestedTeller.isEmpty()) {
            this.requestedTellers.add(requestedTeller);
        } else {
            this.requestedTellers.add(cursor.getString(fields.get("requestedTeller")));
        }

        childSummaries = Submission.parseChildSummary(cursor.getString(fields.get("childSummary")));
        for (Map.Entry<String, Status> child : childSummaries.entrySet()) {
            requestedTellers.add(child.getKey());
            // An INVALID status is never overridden. Otherwise a READY child always wins and an
            // INPROGRESS child applies only when the status is not already READY, so children
            // {INPROGRESS, READY} give READY in either order; other child states change nothing.
            if (!Status.INVALID.equals(status)) {
                switch (child.getValue()) {
                    case INPROGRESS:
                        if (!Status.READY.equals(status)) this.status = Status.INPROGRESS;
                        break;
                    case READY:
                        this.status = Status.READY;
                        break;
                }
            }
        }
        // Tellers from the row's reading requests are added too; this queries the database for
        // every row built.
        List<ReadingRequest> readingRequests = application.getDatabaseHelper().getReadingRequestDataDao().queryForEq("submission_id", submissionId);
        for (ReadingRequest request : readingRequests) {
            requestedTellers.add(request.getRequestedTeller());
        }
        // Computed after the roll-up, so a READ submission with an in-progress child is not
        // deletable.
        deletable = (status == Status.INVALID || status == Status.READ);
    }

    public Long getSubmissionId() {
        return submissionId;
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }


    public String getName() {
        return name;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Status getStatus() {
        return status;
    }

    public EntertainmentType getEntertainmentType() {
        return entertainmentType;
    }

    public Set<String> getRequestedTellers() {
        return requestedTellers;
    }

    public boolean isDeletable() {
        return deletable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubmissionRowData that = (SubmissionRowData) o;
        return submissionId.equals(that.submissionId);
    }

    @Override
    public int hashCode() {
        return submissionId.hashCode();
    }
}
