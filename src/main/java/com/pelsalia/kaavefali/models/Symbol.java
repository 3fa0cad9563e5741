/*
 * Stores symbols as rows keyed by their code with an availability flag, and keeps each symbol's
 * picture as a PNG named after the code in the app's private files directory. setImage writes the
 * file, marks the symbol available and saves the row through save; if any step fails, deleteAll
 * removes both the file and the row before the error is rethrown. Reading goes through getImage,
 * which caches the first decoded bitmap on the instance, or through the static helpers when only
 * the code is known.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;

@DatabaseTable(tableName = "symbol")
public class Symbol extends BaseDaoEnabled<Symbol, String> {

    private static final String TAG = LogUtils.makeLogTag("Symbol");

    public static final String FIELD_AVAILABLE = "available";
    public static final String FIELD_CODE = "code";

    @DatabaseField(canBeNull = false)
    boolean available;

    @DatabaseField(columnName = FIELD_CODE, id = true)
    String code;

    /**
     * Not a column; filled lazily by getImage and never written back to disk.
     */
    private Bitmap image;

    /**
     * No-argument constructor that ORMLite uses to build instances from rows.
     */
    Symbol() {

    }

    public Symbol(String code, boolean available) {
        this.code = code;
        this.available = available;
    }

    /**
     * setDao comes first so that delete() and other DAO calls on this instance work later. The
     * result is true when createOrUpdate returned a status; a SQLException is logged and turned
     * into false instead of propagating.
     */
    public boolean save(Context context, Dao<Symbol, String> dao) throws Exception {
        setDao(dao);

        Dao.CreateOrUpdateStatus status = null;
        try {
            status = dao.createOrUpdate(this);
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
        }

        return status != null;

    }

    public void setImage(Bitmap bitmap, Context context, Dao<Symbol, String> dao) throws Exception {
        try {
            if (bitmap instanceof Bitmap) {

                String fileName = getBaseFileName(code);

                File file = new File(context.getFilesDir().getPath() + File.separator + fileName);
                // A file that already exists for this code is kept as is, so a new bitmap for the
                // same code does not replace it.
                if (!file.exists()) {
                    FileOutputStream fs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fs);
                        fs.flush();
                    } finally {
                        fs.close();
                    }
                }

                // Set only when a bitmap was given; with null the row is still saved with its
                // current flag.
                available = true;

            }

            if (!this.save(context, dao)) {
                throw new SQLException("Symbol row was not saved");
            }


        } catch (Exception ex) {
            KaaveCrash.getInstance().log(ex);
            // Removes the file and the row for this code, including a file that existed before
            // this call, and then rethrows the error wrapped.
            this.deleteAll(context);
            throw new Exception(ex);
        }
    }

    public void deleteAll(Context context) throws Exception {
        try {
            String fileName = getBaseFileName(code);
            // A failure to remove the file is only logged, so the row deletion below still runs.
            context.deleteFile(fileName);
        }catch (Exception ex){
            KaaveCrash.getInstance().log(ex);
        }

        this.delete();
    }


    public Bitmap getImage(Context context, int scale) {
        // The scale of the first call decides the cached bitmap; later calls with another scale
        // get the same object.
        if( this.image == null ) {
            this.image = ImageUtils.readBitmap(this.getImagePath(), context, scale);
        }
        return this.image;
    }


    /**
     * Holds just the file name, relative to nothing; getFullImagePath prefixes the files
     * directory.
     */
    public File getImagePath() {
        return new File(getBaseFileName(code));
    }

    public File getFullImagePath(Context context) {
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + getImagePath().getPath());
    }

    public String getCode() {
        return code;
    }


    public boolean isAvailable() {
        return available;
    }


    //## Static functions
    public static Bitmap getImage(String code, Context context, int scale) {
        return ImageUtils.readBitmap(getImagePath(code), context, scale);
    }

    public static File getImagePath(String code) {
        return new File(getBaseFileName(code));
    }

    private static String getBaseFileName(String symbolCode) {
        return "symbol_" + symbolCode + ".png";
    }

}
