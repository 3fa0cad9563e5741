package net.torrerio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database. APP_INFO holds one row per tracked app, keyed by package name (UID_NAME).
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "torrerio.db", null, 1);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE APP_INFO (UID_NAME TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
