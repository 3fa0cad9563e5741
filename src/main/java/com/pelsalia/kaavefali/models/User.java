/*
 * Persists user records keyed by a numeric id, with name, level, image checksum and friend flag,
 * and keeps each user's picture as a JPEG named after the id in private storage. A caller sets a
 * bitmap with setImage and then calls save, which writes the row and, only when the row was
 * created or updated, the picture file; a failure while writing the picture deletes the row again.
 * Reading uses getImage, which loads from the file once and caches the result, falling back to a
 * blank 300x300 bitmap when the file can't be opened. The nested enums map profile values to
 * localized strings chosen by gender.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;

@DatabaseTable(tableName = "user")
public class User extends BaseDaoEnabled<User, Long> {

    private static final String TAG = LogUtils.makeLogTag("User");

    public static final String FIELD_ID = "_id";
    /**
     * An id of -1 marks a placeholder user, which isDummyUser tests for.
     */
    public static final Long DUMMY_USER_ID = Long.valueOf(-1);



    @DatabaseField(columnName = FIELD_ID, id = true)
    long id;

    @DatabaseField(canBeNull = false)
    String name;

    @DatabaseField(canBeNull = false)
    Level level;

    @DatabaseField
    String imageChecksum;

    @DatabaseField(canBeNull = false)
    Boolean isFriend;

    /**
     * Holds a Bitmap or null; the instanceof checks in save and getImage decide whether there is
     * anything to write or whether a load is needed.
     */
    private Object image;

    User() {

    }


    /**
     * The id is unboxed into the primitive field, so a null id throws.
     */
    public User( Long id, String name, Level level, String imageChecksum, Boolean isFriend ) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.imageChecksum = imageChecksum;
        this.isFriend = isFriend;
    }

    public boolean save(Context context, Dao<User, Long> dao) throws Exception {
        setDao(dao);

        Dao.CreateOrUpdateStatus status;
        try {
            status = dao.createOrUpdate(this);
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
            // On a database error nothing is written to disk and the caller gets false.
            return false;
        }


        // The picture is written only when createOrUpdate reports that the row changed.
        if (status.isCreated() || status.isUpdated()) {
            // create the image file
            try {
                if (this.image instanceof Bitmap) {

                    String fileName = getBaseFileName(this.id);

                    File file = new File(context.getFilesDir(), fileName);
                    // An existing file for this id is not overwritten, so saving a new bitmap for
                    // a user who already has a file leaves the old picture on disk.
                    if (!file.exists()) {
                        FileOutputStream fs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        try {
                            ((Bitmap) this.image).compress(Bitmap.CompressFormat.JPEG, 90, fs);
                            fs.flush();
                        } finally {
                            fs.close();
                        }
                    }
                }
            } catch (Exception ex) {
                KaaveCrash.getInstance().log(ex);
                // Removes the row just written and rethrows wrapped, so the caller sees an
                // exception instead of a false result.
                dao.delete(this);
                throw new Exception(ex);
            }
        }

        // Also reached when the status reports neither created nor updated.
        return true;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public String getImageChecksum() {
        return imageChecksum;
    }

    public Boolean getIsFriend(){
        return isFriend;
    }

    public void setIsFriend( Boolean b ) {
        this.isFriend = b;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageChecksum(String imageChecksum) {
        this.imageChecksum = imageChecksum;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage(Context context) {
        if (!(this.image instanceof Bitmap)) {
            // The static loader returns the blank fallback when the file is missing, and that
            // bitmap is then cached; a null result from an empty file causes another load on the
            // next call.
            this.image = getImage(Long.valueOf(this.id), context);
        }

        return (Bitmap) this.image;
    }

    public boolean isDummyUser(){
        // getId returns a primitive long and the constant is unboxed, so this is a numeric
        // comparison.
        return this.getId()==DUMMY_USER_ID;

    }



    //Utilities
    public static Bitmap getImage(Long userId, Context context) {
        Bitmap b = null;

        try {
            FileInputStream fis = context.openFileInput(getBaseFileName(userId));
            try {
                // An empty file leaves b null, so the caller receives null rather than the
                // fallback image.
                if (fis != null && fis.available() > 0) {
                    b = BitmapFactory.decodeStream(fis);
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Exception ignored) {
            // fall back to an empty transparent image
            b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            // Each failed call builds a new ARGB_8888 bitmap; nothing is cached in this static
            // method.
            Canvas cvs = new Canvas(b);
            cvs.drawColor(0);
            cvs.save();
        }

        return b;
    }

    private static String getBaseFileName(Long userId) {
        return "USERIMG-" + userId + ".jpg";
    }


    /**
     * ORMLite stores enum fields under the constant name by default, so renaming a constant stops
     * existing rows from reading back.
     */
    public enum Level {AUTO, TELLER, USER}
    public enum Job {
        EMPLOYED,
        STUDYING,
        LOOKINGFOR,
        NOTINTERESTED;

        /**
         * Each constant picks one of two string resources, the first when isMale is true and the
         * second otherwise.
         */
        public String getTranslation(Context context,boolean isMale) {
            switch (this) {

                case EMPLOYED:
                    return context.getString(isMale ? 2131821158 : 2131821159);
                case STUDYING:
                    return context.getString(isMale ? 2131821164 : 2131821165);
                case LOOKINGFOR:
                    return context.getString(isMale ? 2131821160 : 2131821161);
                case NOTINTERESTED:
                    return context.getString(isMale? 2131821162 : 2131821163);
                default:
                    return "";
            }
        }
    }

    public enum Gender  {
        MALE,
        FEMALE;

        /**
         * Each constant maps to one fixed string resource.
         */
        public String getTranslation(Context context) {
            switch (this) {

                case MALE:
                    return context.getString(2131821031);
                case FEMALE:
                    return context.getString(2131821030);
                default:
                    return "";
            }
        }
    }

    public enum Relationship {
        SINGLE,
        MARRIED,
        DIVORCED,
        WIDOW,
        INRELATIONSHIP,
        ENGAGED,
        ONESIDED,
        SEPARATED;

        /**
         * The form for the user's own gender (UserProfile); the male form unless the user is
         * female.
         */
        public String getTranslation(Context context) {
            KaaveFaliApplication app = (KaaveFaliApplication) context.getApplicationContext();
            return getTranslation(context, app.getUserProfile().getGender() != Gender.FEMALE);
        }

        /**
         * Same scheme as Job: the first resource of each pair is the male form, the second the
         * female form.
         */
        public String getTranslation(Context context,boolean isMale) {
            switch (this) {

                case SINGLE:
                    return context.getString(isMale ? 2131821375 : 2131821376);
                case MARRIED:
                    return context.getString(isMale ? 2131821369 : 2131821370);
                case DIVORCED:
                    return context.getString(isMale ? 2131821363 : 2131821364);
                case WIDOW:
                    return context.getString(isMale? 2131821377 : 2131821378);
                case INRELATIONSHIP:
                    return context.getString(isMale? 2131821367 : 2131821368);
                case ENGAGED:
                    return context.getString(isMale ? 2131821365 : 2131821366);
                case ONESIDED:
                    return context.getString(isMale? 2131821371 : 2131821372);
                case SEPARATED:
                    return context.getString(isMale? 2131821373 : 2131821374);
                default:
                    return "";
            }
        }
    }

}
