/*
 * Stores one reading made for a Submission as an ORMLite row in "reading", keyed by a long id.
 * Dates are kept as epoch milliseconds in Long columns and turned back into Date objects by the
 * getters, and a null dateRead means the reading is unread. The linked submission and teller rows
 * are loaded on demand when first read. isAutoReading decides whether an automatic teller produced
 * the reading, and getSymbolsMap parses the stored symbols text into counts.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName="reading")
public class Reading extends BaseDaoEnabled<Reading, Long> {

    private static final String TAG = LogUtils.makeLogTag("Reading");

    public enum Rating {NOTRATED, NEGATIVE, POSITIVE, SKIPPED}

    public static final String FIELD_ID = "_id";
    public static final String FIELD_SUBMISSION = "submission";

    @DatabaseField(columnName = FIELD_ID, id = true)
    long id;

    @DatabaseField(canBeNull = false, foreign = true)
    Submission submission;

    @DatabaseField
    String telling;

    /**
     * Holds epoch milliseconds; getDateCreated wraps them in a new Date on each call.
     */
    @DatabaseField(canBeNull = false)
    Long dateCreated;

    @DatabaseField(canBeNull = false)
    Rating rating;

    @DatabaseField(canBeNull = false)
    boolean isLate;

    @DatabaseField(canBeNull = false)
    boolean isDeleted;

    @DatabaseField
    String symbols;

    /**
     * This column is nullable, so a reading may carry only a tellerName and no linked User row.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    User teller;

    @DatabaseField
    String tellerName;

    @DatabaseField
    Long dateRead;

    Reading() {
        //ormLite needed
    }

    /**
     * dateCreated must be non-null, and isLate and isDeleted are unboxed, so they must be non-null
     * too. A null dateRead fails the instanceof test, which leaves the reading unread.
     */
    public Reading(Long id, Submission submission, String tellerName, String telling, User teller, Date dateCreated, Date dateRead, String symbols, Rating rating, Boolean isLate, Boolean isDeleted) {
        this.id = id;
        this.submission = submission;
        this.telling = telling;
        this.dateCreated = dateCreated.getTime();
        this.rating = rating;
        this.isLate = isLate;
        this.isDeleted = isDeleted;
        this.symbols = symbols;

        this.teller = teller;
        this.tellerName = tellerName;

        if (dateRead instanceof Date) {
            this.dateRead = dateRead.getTime();
        }
    }

    /**
     * The DAO is set before the upsert so that refresh and delete work on this instance later. A
     * SQLException is logged and returned as false.
     */
    public boolean save(Context context, Dao<Reading, Long> dao) {
        this.setDao(dao);
        try {
            dao.createOrUpdate(this);
            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
            return false;
        }
    }

    public long getId() {
        return id;
    }

    public Submission getSubmission() {
        if (submission.getName() == null) {
            try {
                submission.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
        return submission;
    }

    /**
     * The teller is refreshed only when one exists and its name is null, which is the sign that
     * only its id was loaded. A failed refresh is logged, and the partial object is returned.
     */
    public User getTeller() {
        if (teller != null && teller.getName() == null) {
            try {
                teller.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return teller;
    }

    public String getTellerName() {
        return tellerName;
    }

    public String getTelling() {
        return telling;
    }

    public Date getDateCreated() {
        if (dateCreated != null) {
            return new Date(dateCreated);
        } else {
            return null;
        }
    }

    public Rating getRating() {
        return rating;
    }

    public boolean isLate() {
        return isLate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isRead() {
        return (dateRead != null);
    }

    public boolean isRated() {
        return (rating != Rating.NOTRATED);
    }

    /**
     * Returns one of three values. A linked teller other than the dummy user decides the result by
     * whether its level is AUTO. Otherwise the stored tellerName is mapped to an AppTeller, which
     * answers for the given entertainment type and reading mode. The result is null when neither
     * path applies, for example when there is no teller and no name, or when
     * AppTeller.determineType returns null for the name.
     */
    public Boolean isAutoReading(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        boolean isAutoReading;
        if (getTeller() != null && getTeller().getId() != User.DUMMY_USER_ID.longValue()) {
            isAutoReading = getTeller().getLevel().equals(User.Level.AUTO);
        }
        else if (getTellerName() != null){
            AppTeller teller = AppTeller.determineType(getTellerName());
            if (teller != null) {
                return teller.isAutoTeller(entertainmentType, readingMode);
            }
            else
                return null;
        }
        else
            return null;

        return isAutoReading;
    }

    /**
     * Each find matches one word:number pair. For symbols "cup:3,bird:12" the map is {cup=3,
     * bird=12}. A repeated word keeps its last count, and a number too large for an int is logged
     * and skipped. Null symbols give an empty map.
     */
    public Map<String, Integer> getSymbolsMap() {
        Map<String, Integer> symbolsMap = new HashMap<>();

        if (symbols != null) {
            String pattern = "((\\w+):(\\d+))+";
            Pattern regEx = Pattern.compile(pattern);
            Matcher matcher = regEx.matcher(symbols);
            while (matcher.find()) {
                try {
                    symbolsMap.put(matcher.group(2), Integer.parseInt(matcher.group(3)));
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                    continue;
                }
            }
        }

        return symbolsMap;
    }

    public Date getDateRead() {
        if (dateRead != null) {
            return new Date(dateRead);
        } else {
            return null;
        }
    }

    /**
     * Passing null clears the read date, so isRead then returns false.
     */
    public void setDateRead(Date dateRead) {
        this.dateRead = (dateRead instanceof Date) ? dateRead.getTime() : null;
    }

    public void setTellerName(String tellerName) {
        this.tellerName = tellerName;
    }

    public void setTelling(String telling) {
        this.telling = telling;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void setLate(boolean isLate) {
        this.isLate = isLate;
    }
}
