/*
 * An ORMLite-backed SQLite helper for a database file at schema version 25: it creates thirteen
 * entity tables on a fresh install, migrates older installs step by step, and hands out DAOs that
 * are built lazily and cached. onCreate builds the current schema in one pass. onUpgrade runs
 * cumulative blocks keyed on oldVersion, each adding the columns or tables introduced at that
 * version, and borrows the submission DAO only to execute raw SQL. Errors during create or upgrade
 * are logged to KaaveCrash and rethrown unchecked, while resetTable and isColumnExists log the
 * error and return false.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.HelpTopic;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingChatItem;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.Symbol;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.models.UserMessageItem;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag("DatabaseHelper");
    /**
     * Each DAO field stays null until its getter is first called, then holds the instance that
     * later calls return; most entities get both a checked Dao and a RuntimeExceptionDao field.
     */
    private Dao<Submission, Long> submissionDao = null;
    private RuntimeExceptionDao<Submission, Long> submissionRuntimeDao = null;

    private Dao<Reading, Long> readingDao = null;
    private RuntimeExceptionDao<Reading, Long> readingRuntimeDao = null;

    /**
     * User has only the checked DAO form; there is no runtime-exception variant for it.
     */
    private Dao<User, Long> userDao = null;

    /**
     * Keyed by String, matching the table's PRIMARY KEY on the code column created in the
     * version-4 migration.
     */
    private Dao<Symbol, String> symbolDao = null;

    private Dao<Notification, Integer> notificationDao = null;
    private RuntimeExceptionDao<Notification, Integer> notificationRuntimeDao = null;

    private Dao<ReadingRequest, Long> readingRequestDao = null;
    private RuntimeExceptionDao<ReadingRequest, Long> readingRequestRuntimeDao = null;

    private Dao<Question, Long> questionDao = null;
    private RuntimeExceptionDao<Question, Long> questionRuntimeDao = null;

    private Dao<ReadingChat, String> readingChatDao = null;
    private RuntimeExceptionDao<ReadingChat, String> readingChatRuntimeDao = null;

    private Dao<ReadingChatItem, String> readingChatItemDao = null;
    private RuntimeExceptionDao<ReadingChatItem, String> readingChatItemRuntimeDao = null;

    private Dao<UserMessage, String> userMessageDao = null;
    private RuntimeExceptionDao<UserMessage, String> userMessageRuntimeDao = null;

    private Dao<UserMessageItem, String> userMessageItemDao = null;
    private RuntimeExceptionDao<UserMessageItem, String> userMessageItemRuntimeDao = null;

    private Dao<HelpCategory, String> helpCategoryDao = null;
    private RuntimeExceptionDao<HelpCategory, String> helpCategoryRuntimeDao = null;

    private Dao<HelpTopic, String> helpTopicDao = null;
    private RuntimeExceptionDao<HelpTopic, String> helpTopicRuntimeDao = null;

    public DatabaseHelper(Context context) {
        // The stored version is compared against 25 to decide between onCreate and onUpgrade, so
        // raising it requires a matching onUpgrade block; R.raw.ormlite_config is a prebuilt
        // ORMLite table configuration used in place of reflecting over the model annotations.
        super(context, "kaaveFali.db", null, 25, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // New installs go straight here and never run onUpgrade, so every table added by a
            // migration must also be created in this list.
            TableUtils.createTable(connectionSource, Submission.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Reading.class);
            TableUtils.createTable(connectionSource, ReadingRequest.class);
            TableUtils.createTable(connectionSource, Symbol.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, Question.class);
            TableUtils.createTable(connectionSource, ReadingChat.class);
            TableUtils.createTable(connectionSource, ReadingChatItem.class);
            TableUtils.createTable(connectionSource, UserMessage.class);
            TableUtils.createTable(connectionSource, UserMessageItem.class);
            TableUtils.createTable(connectionSource, HelpCategory.class);
            TableUtils.createTable(connectionSource, HelpTopic.class);
        } catch (SQLException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
            // SQLiteOpenHelper runs onCreate inside a transaction, so throwing rolls back any
            // tables already made and leaves the version unset, letting the next open retry from
            // scratch.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The blocks are independent ifs rather than else-ifs, so an old install runs every
            // later block in order; for example, oldVersion 20 runs the 21, 23, 24 and 25 blocks,
            // and oldVersion 1 runs all of them.
            if (oldVersion < 2) {
                // The submission DAO is used only as a raw-SQL runner, and the statements it runs
                // also target other tables; SQLite accepts a NOT NULL column on an existing table
                // only when it has a non-null default, which is why these two columns carry one.
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN requestedTeller VARCHAR NOT NULL DEFAULT 'falcibaci';");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN refund BOOLEAN NOT NULL DEFAULT 0;");
            }
            if (oldVersion < 3) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN reply VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN imagesReady BIT DEFAULT 0;");
                // The ALTER above fills existing rows with 0; this update then marks every
                // submission that existed before version 3 as having its images ready.
                getSubmissionDao().executeRaw("UPDATE `submission` SET imagesReady = 1;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN parent_id INT UNSIGNED DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN childSummary VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 4) {
                // This raw CREATE fixes the symbol table at exactly these two columns instead of
                // deriving the columns from the Symbol model.
                getSubmissionDao().executeRaw("CREATE TABLE `symbol` (`code` VARCHAR, `available` SMALLINT NOT NULL, PRIMARY KEY (`code`));");
                getSubmissionDao().executeRaw("ALTER TABLE `reading` ADD COLUMN symbols VARCHAR;");
            }
            if (oldVersion < 5) {
                getSubmissionDao().executeRaw("CREATE TABLE `notification` (`_id` INTEGER , `dateExpires` VARCHAR NOT NULL , `appId` VARCHAR , `hashtag` VARCHAR , `message` VARCHAR , `url` VARCHAR , `tweet` VARCHAR , `notificationType` INTEGER NOT NULL , `priority` INTEGER NOT NULL , PRIMARY KEY (`_id`) );");
            }
            if (oldVersion < 6) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN emailAddress VARCHAR;");
            }
            if (oldVersion < 7) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN language VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 8) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN imageURLBack VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN imageURLPlate VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 9) {
                getSubmissionDao().executeRaw("ALTER TABLE `readingrequest` ADD COLUMN expedited BIT DEFAULT 0;");
            }
            if (oldVersion < 10) {
                // TableUtils builds the question table from the current model, so it may already
                // contain columns that later blocks add by hand.
                TableUtils.createTable(connectionSource, Question.class);
            }
            if (oldVersion < 11) {
                getSubmissionDao().executeRaw("ALTER TABLE `readingrequest` ADD COLUMN interactive BIT DEFAULT NULL;");
            }
            if (oldVersion < 12) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN job BIT DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `readingrequest` ADD COLUMN requestedTeller VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `readingrequest` ADD COLUMN recordingUrl VARCHAR DEFAULT NULL;");
            }
            // An install that passed through the version-10 block got question from the current
            // model, which can already include payType; adding the column again would fail with a
            // duplicate-column error and abort the whole upgrade.
            if (oldVersion < 13) {
                // Skip if the column already exists
                if (!isColumnExists(database, "question", "payType")) {
                    getSubmissionDao().executeRaw("ALTER TABLE `question` ADD COLUMN payType VARCHAR DEFAULT NULL;");
                }
            }
            if (oldVersion < 14) {
                // Both chat tables come from the current models, which is why the version-16 block
                // checks for readingchat.submission_id before adding it.
                TableUtils.createTable(connectionSource, ReadingChat.class);
                TableUtils.createTable(connectionSource, ReadingChatItem.class);
            }
            if (oldVersion < 15) {
                getSubmissionDao().executeRaw("ALTER TABLE `readingrequest` ADD COLUMN readingMode VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 16) {
                // Submission has existed since the first schema, and it is built without these
                // columns, so they are added unconditionally.
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN readingMode VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN autoRequestId INTEGER DEFAULT NULL;");
                // Skip if the column already exists
                if (!isColumnExists(database, "readingchat", "submission_id")) {
                    getSubmissionDao().executeRaw("ALTER TABLE `readingchat` ADD COLUMN submission_id INTEGER DEFAULT NULL;");
                }
            }
            if (oldVersion < 17) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN adId VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN adImageUrl VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN adClickUrl VARCHAR DEFAULT NULL;");
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN adExpiresAt INT UNSIGNED DEFAULT NULL;");
            }
            if (oldVersion < 18) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN adImpressionUrl VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 19) {
                // Tables created here use the current model definitions, the same as onCreate
                // produces for a fresh install.
                TableUtils.createTable(connectionSource, UserMessage.class);
                TableUtils.createTable(connectionSource, UserMessageItem.class);
            }
            if (oldVersion < 20) {
                TableUtils.createTable(connectionSource, HelpCategory.class);
                TableUtils.createTable(connectionSource, HelpTopic.class);
            }
            if (oldVersion < 21) {
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN entertainmentType VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 23) {
                // There is no block for version 22, so an install at 21 or 22 resumes here.
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN tellerPersona VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 24) {
                getSubmissionDao().executeRaw("ALTER TABLE `reading` ADD COLUMN tellerName VARCHAR DEFAULT NULL;");
            }
            if (oldVersion < 25) {
                // Existing submissions receive 0 for the new expedited column.
                getSubmissionDao().executeRaw("ALTER TABLE `submission` ADD COLUMN expedited BIT DEFAULT 0;");
            }
        } catch (SQLException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
            // The upgrade also runs in a transaction, so the rethrow rolls back every block
            // already applied and keeps the old version number, and the whole migration is
            // attempted again on the next open.
            throw new RuntimeException(e);
        }
    }

    /**
     * The checked getters propagate SQLException from getDao; the cache check is not synchronized.
     */
    public Dao<Submission, Long> getSubmissionDao() throws SQLException {
        if (submissionDao == null) {
            submissionDao = getDao(Submission.class);
        }
        return submissionDao;
    }

    /**
     * The Data-suffixed getters return a RuntimeExceptionDao, which rethrows SQLException from
     * each operation as a RuntimeException, so callers need no try/catch.
     */
    public RuntimeExceptionDao<Submission, Long> getSubmissionDataDao() {
        if (submissionRuntimeDao == null) {
            submissionRuntimeDao = getRuntimeExceptionDao(Submission.class);
        }
        return submissionRuntimeDao;
    }

    /**
     * Integer key matches the _id INTEGER primary key declared in the version-5 migration.
     */
    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(Notification.class);
        }
        return notificationDao;
    }

    public RuntimeExceptionDao<Notification, Integer> getNotificationDataDao() {
        if (notificationRuntimeDao == null) {
            notificationRuntimeDao = getRuntimeExceptionDao(Notification.class);
        }
        return notificationRuntimeDao;
    }

    public Dao<Symbol, String> getSymbolDao() throws SQLException {
        if (symbolDao == null) {
            symbolDao = getDao(Symbol.class);
        }
        return symbolDao;
    }

    /**
     * The Reading DAO is also the target of the version-4 and version-24 column additions, which
     * change what rows read through it contain.
     */
    public Dao<Reading, Long> getReadingDao() throws SQLException {
        if (readingDao == null) {
            readingDao = getDao(Reading.class);
        }
        return readingDao;
    }

    public RuntimeExceptionDao<Reading, Long> getReadingDataDao() {
        if (readingRuntimeDao == null) {
            readingRuntimeDao = getRuntimeExceptionDao(Reading.class);
        }
        return readingRuntimeDao;
    }

    public Dao<User, Long> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    /**
     * ReadingRequest gains expedited, interactive, requestedTeller, recordingUrl and readingMode
     * through migrations 9, 11, 12 and 15.
     */
    public Dao<ReadingRequest, Long> getReadingRequestDao() throws SQLException {
        if (readingRequestDao == null) {
            readingRequestDao = getDao(ReadingRequest.class);
        }
        return readingRequestDao;
    }

    public RuntimeExceptionDao<ReadingRequest, Long> getReadingRequestDataDao() {
        if (readingRequestRuntimeDao == null) {
            readingRequestRuntimeDao = getRuntimeExceptionDao(ReadingRequest.class);
        }
        return readingRequestRuntimeDao;
    }

    /**
     * ReadingChat and ReadingChatItem are keyed by String, unlike the Long keys of Submission,
     * Reading and ReadingRequest.
     */
    public Dao<ReadingChat, String> getReadingChatDao() throws SQLException {
        if (readingChatDao == null) {
            readingChatDao = getDao(ReadingChat.class);
        }
        return readingChatDao;
    }

    public RuntimeExceptionDao<ReadingChat, String> getReadingChatDataDao() {
        if (readingChatRuntimeDao == null) {
            readingChatRuntimeDao = getRuntimeExceptionDao(ReadingChat.class);
        }
        return readingChatRuntimeDao;
    }

    public Dao<ReadingChatItem, String> getReadingChatItemDao() throws SQLException {
        if (readingChatItemDao == null) {
            readingChatItemDao = getDao(ReadingChatItem.class);
        }
        return readingChatItemDao;
    }

    public RuntimeExceptionDao<ReadingChatItem, String> getReadingChatItemDataDao() {
        if (readingChatItemRuntimeDao == null) {
            readingChatItemRuntimeDao = getRuntimeExceptionDao(ReadingChatItem.class);
        }
        return readingChatItemRuntimeDao;
    }

    /**
     * UserMessage tables first appear in the version-19 block.
     */
    public Dao<UserMessage, String> getUserMessageDao() throws SQLException {
        if (userMessageDao == null) {
            userMessageDao = getDao(UserMessage.class);
        }
        return userMessageDao;
    }

    public RuntimeExceptionDao<UserMessage, String> getUserMessageDataDao() {
        if (userMessageRuntimeDao == null) {
            userMessageRuntimeDao = getRuntimeExceptionDao(UserMessage.class);
        }
        return userMessageRuntimeDao;
    }

    public Dao<UserMessageItem, String> getUserMessageItemDao() throws SQLException {
        if (userMessageItemDao == null) {
            userMessageItemDao = getDao(UserMessageItem.class);
        }
        return userMessageItemDao;
    }

    public RuntimeExceptionDao<UserMessageItem, String> getUserMessageItemDataDao() {
        if (userMessageItemRuntimeDao == null) {
            userMessageItemRuntimeDao = getRuntimeExceptionDao(UserMessageItem.class);
        }
        return userMessageItemRuntimeDao;
    }

    /**
     * Help tables first appear in the version-20 block and are keyed by String.
     */
    public Dao<HelpCategory, String> getHelpCategoryDao() throws SQLException {
        if (helpCategoryDao == null) {
            helpCategoryDao = getDao(HelpCategory.class);
        }
        return helpCategoryDao;
    }

    public RuntimeExceptionDao<HelpCategory, String> getHelpCategoryDataDao() {
        if (helpCategoryRuntimeDao == null) {
            helpCategoryRuntimeDao = getRuntimeExceptionDao(HelpCategory.class);
        }
        return helpCategoryRuntimeDao;
    }

    public Dao<HelpTopic, String> getHelpTopicDao() throws SQLException {
        if (helpTopicDao == null) {
            helpTopicDao = getDao(HelpTopic.class);
        }
        return helpTopicDao;
    }

    public RuntimeExceptionDao<HelpTopic, String> getHelpTopicDataDao() {
        if (helpTopicRuntimeDao == null) {
            helpTopicRuntimeDao = getRuntimeExceptionDao(HelpTopic.class);
        }
        return helpTopicRuntimeDao;
    }

    /**
     * Question is created by TableUtils in the version-10 block rather than by raw SQL.
     */
    public Dao<Question, Long> getQuestionDao() throws SQLException {
        if (questionDao == null) {
            questionDao = getDao(Question.class);
        }
        return questionDao;
    }

    public RuntimeExceptionDao<Question, Long> getQuestionDataDao() {
        if (questionRuntimeDao == null) {
            questionRuntimeDao = getRuntimeExceptionDao(Question.class);
        }
        return questionRuntimeDao;
    }

    /**
     * clearTable deletes every row but keeps the table and its schema; for example,
     * resetTable(Notification.class) empties the notification table, and the method returns false
     * only after logging a SQLException.
     */
    public <T> boolean resetTable(Class<T> object) {
        try {
            TableUtils.clearTable(getConnectionSource(), object);
        } catch (SQLException e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
            return false;
        }
        return true;
    }

    boolean isColumnExists(SQLiteDatabase database, String tableName, String columnName) {
        try {
            Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (columnName.equalsIgnoreCase(name)) {
                        // The cursor is closed on the early-return path as well as after the loop,
                        // so neither outcome leaves it open.
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
        return false;
    }

    @Override
    public void close() {
        // Only the submission runtime DAO field is reset after the connection closes; the other
        // cached DAO fields keep their instances.
        super.close();
        submissionRuntimeDao = null;
    }
}
