/*
 * Maps server-side API detail objects onto locally stored ORMLite models and fetches related
 * images in the background. Each createOrUpdate method looks a row up by its id through a DAO from
 * the application's database helper. It then either copies a chosen subset of the API fields onto
 * the found object or builds a new one, and saves it through the same kind of DAO. Callers pass
 * the parent objects (submission, reading request, chat, message, category) in, so parents are
 * obtained first and their children synced with them. Every method that touches the database
 * catches any exception, logs it, reports it to KaaveCrash and returns whatever object it had
 * reached, which may be null.
 */
package com.pelsalia.kaavefali;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelsalia.kaavefali.api.APIChatDetails;
import com.pelsalia.kaavefali.api.APIChatItemDetails;
import com.pelsalia.kaavefali.api.APIHelpCategoryDetails;
import com.pelsalia.kaavefali.api.APIHelpTopicDetails;
import com.pelsalia.kaavefali.api.APIQuestionDetails;
import com.pelsalia.kaavefali.api.APIReadingDetails;
import com.pelsalia.kaavefali.api.APIReadingRequestDetails;
import com.pelsalia.kaavefali.api.APIUserMessageDetails;
import com.pelsalia.kaavefali.api.APIUserMessageItemDetails;
import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.HelpTopic;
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
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;

/**
 * Holds no fields besides the shared instance and log tag, so each method depends only on its
 * arguments and the application's database helper, and callers reach it through getInstance.
 */
public class KaaveFaliAPIClientHelper {
    /**
     * Log tag used by the helper methods and by both download tasks, which call LOGE with it from
     * their worker threads.
     */
    private static final String TAG = LogUtils.makeLogTag("KaaveFaliAPIClientH");
    /**
     * Created on the first getInstance call and never cleared in this class.
     */
    private static KaaveFaliAPIClientHelper instance = null;

    /**
     * Builds the helper on the first call and hands back that same object on every later call.
     */
    public static KaaveFaliAPIClientHelper getInstance() {
        if (instance == null) {
            instance = new KaaveFaliAPIClientHelper();
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private KaaveFaliAPIClientHelper() {
    }

    /**
     * Upserts a reading request keyed by its Long API id. When a row exists, only the closing
     * date, validity, reading link, comment, reply, both URLs and the expedited and interactive
     * flags are refreshed. Submission, request date, requested teller and reading mode are set
     * only on creation and stay as first stored. The reading argument replaces the stored link on
     * every update, so passing null clears it.
     */
    public ReadingRequest createOrUpdateReadingRequest(KaaveFaliApplication application, Submission submission,
                                                       Reading reading,
                                                       APIReadingRequestDetails apiReadingRequestDetails) {
        // Stays null if fetching the DAO or the lookup throws; if only the save throws, the
        // unsaved object is still returned.
        ReadingRequest readingRequest = null;
        try {
            Dao<ReadingRequest, Long> readingRequestDao = application.getDatabaseHelper().getReadingRequestDao();
            readingRequest = readingRequestDao.queryForId(apiReadingRequestDetails.getId());

            // The instanceof test also acts as the null check: queryForId returns null when no row
            // has that id, which sends control to the create branch.
            if (readingRequest instanceof ReadingRequest) {
                readingRequest.setDateClosed(apiReadingRequestDetails.getDateClosed());
                readingRequest.setValid(apiReadingRequestDetails.getIsValid());
                readingRequest.setReading(reading);
                readingRequest.setComment(apiReadingRequestDetails.getComment());
                readingRequest.setReply(apiReadingRequestDetails.getReply());
                readingRequest.setUrl(apiReadingRequestDetails.getUrl());
                readingRequest.setRecordingUrl(apiReadingRequestDetails.getRecordingUrl());
                readingRequest.setExpedited(apiReadingRequestDetails.getExpedited());
                readingRequest.setInteractive(apiReadingRequestDetails.getInteractive());
            } else {
                // The reading mode string from the API is converted through
                // ReadingMode.determineType only here, because an existing request never has its
                // mode changed.
                KaaveFaliApplication.ReadingMode readingMode = KaaveFaliApplication.ReadingMode.determineType(apiReadingRequestDetails.getReadingMode());
                readingRequest = new ReadingRequest(apiReadingRequestDetails.getId(),
                    submission,
                    apiReadingRequestDetails.getDateRequested(),
                    apiReadingRequestDetails.getRequestedTeller(),
                    readingMode,
                    reading,
                    apiReadingRequestDetails.getComment(),
                    apiReadingRequestDetails.getReply(),
                    apiReadingRequestDetails.getIsValid(),
                    apiReadingRequestDetails.getUrl(),
                    apiReadingRequestDetails.getRecordingUrl(),
                    apiReadingRequestDetails.getExpedited(),
                    apiReadingRequestDetails.getInteractive());
            }
            // Runs for both branches, so an update writes the refreshed fields back as well as
            // storing a new request.
            readingRequest.save(application, application.getDatabaseHelper().getReadingRequestDao());

        } catch (Exception ex) {
            // Failures are logged and reported but not rethrown, so the caller must cope with a
            // null or unsaved result.
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }

        return readingRequest;
    }

    /**
     * Upserts a chat that hangs off a reading request. On update the parent link is left as
     * stored, and only question count, question limit, rating, the new-chat flag and the blocked
     * and ended states are refreshed.
     */
    public ReadingChat createOrUpdateReadingChat(KaaveFaliApplication application, ReadingRequest readingRequest,
                                                 APIChatDetails apiChatDetails) {
        ReadingChat readingChat = null;
        try {
            Dao<ReadingChat, String> readingChatDao = application.getDatabaseHelper().getReadingChatDao();
            readingChat = readingChatDao.queryForId(apiChatDetails.getId());
            // The chat is flagged as having new content when the participants reported by the API
            // contain TELLER.
            boolean hasNewChat = apiChatDetails.getActiveParticipants().contains("TELLER");
            // The API rating is used as an index into the Rating constants in declaration order,
            // so 0 picks the first constant. A null rating maps to NOTRATED, while an index past
            // the last constant throws; the catch below then returns the looked-up chat, or null,
            // without saving.
            Reading.Rating rating = (apiChatDetails.getRating() != null) ?
                Reading.Rating.values()[apiChatDetails.getRating()] : Reading.Rating.NOTRATED;
            if (readingChat instanceof ReadingChat) {
                readingChat.updateDetails(
                    apiChatDetails.getQuestionCount(),
                    apiChatDetails.getQuestionLimit(),
                    rating,
                    hasNewChat,
                    apiChatDetails.getBlocked(),
                    apiChatDetails.getEnded());
            } else {
                // New chats start with the computed rating and new-chat flag and take the reading
                // request as their parent.
                readingChat =
                    new ReadingChat(apiChatDetails.getId(), readingRequest,
                        apiChatDetails.getQuestionCount(), apiChatDetails.getQuestionLimit(),
                        rating, hasNewChat, apiChatDetails.getBlocked(), apiChatDetails.getEnded());
            }
            readingChat.save(application, application.getDatabaseHelper().getReadingChatDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return readingChat;
    }

    /**
     * Follows the same steps as the overload above, except that a newly created chat is tied
     * directly to a submission; existing chats keep whichever parent they were created with.
     */
    public ReadingChat createOrUpdateReadingChat(KaaveFaliApplication application, Submission submission,
                                                 APIChatDetails apiChatDetails) {
        ReadingChat readingChat = null;
        try {
            Dao<ReadingChat, String> readingChatDao = application.getDatabaseHelper().getReadingChatDao();
            readingChat = readingChatDao.queryForId(apiChatDetails.getId());
            boolean hasNewChat = apiChatDetails.getActiveParticipants().contains("TELLER");
            Reading.Rating rating = (apiChatDetails.getRating() != null) ?
                    Reading.Rating.values()[apiChatDetails.getRating()] : Reading.Rating.NOTRATED;
            if (readingChat instanceof ReadingChat) {
                readingChat.updateDetails(
                        apiChatDetails.getQuestionCount(),
                        apiChatDetails.getQuestionLimit(),
                        rating,
                        hasNewChat,
                        apiChatDetails.getBlocked(),
                        apiChatDetails.getEnded());
            } else {
                // This constructor call is the only difference from the other overload, so any
                // change to the chat mapping has to be made in both.
                readingChat =
                        new ReadingChat(apiChatDetails.getId(), submission,
                                apiChatDetails.getQuestionCount(), apiChatDetails.getQuestionLimit(),
                                rating, hasNewChat, apiChatDetails.getBlocked(), apiChatDetails.getEnded());
            }
            readingChat.save(application, application.getDatabaseHelper().getReadingChatDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return readingChat;
    }

    /**
     * Upserts one chat item keyed by its String API id. An existing item only has its item type,
     * control type and message replaced. Symbol code, timestamp and the isLast and includeCommand
     * flags are fixed when the item is first created, so later calls cannot change them through
     * this method.
     */
    public ReadingChatItem createOrUpdateReadingChatItem(KaaveFaliApplication application, ReadingChat readingChat,
                                                         APIChatItemDetails apiChatItemDetails,
                                                         boolean isLast, boolean includeCommand) {
        ReadingChatItem readingChatItem = null;
        try {
            Dao<ReadingChatItem, String> readingChatItemDao = application.getDatabaseHelper().getReadingChatItemDao();
            readingChatItem = readingChatItemDao.queryForId(apiChatItemDetails.getId());
            if (readingChatItem instanceof ReadingChatItem) {
                readingChatItem.updateDetails(
                    apiChatItemDetails.getItemType(),
                    apiChatItemDetails.getControlType(),
                    apiChatItemDetails.getMessage());
            } else {
                readingChatItem = new ReadingChatItem(
                    apiChatItemDetails.getId(), readingChat, apiChatItemDetails.getItemType(),
                    apiChatItemDetails.getControlType(), apiChatItemDetails.getMessage(),
                    apiChatItemDetails.getSymbolCode(), apiChatItemDetails.getTimestamp(), isLast, includeCommand);
            }
            readingChatItem.save(application, application.getDatabaseHelper().getReadingChatItemDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return readingChatItem;
    }

    /**
     * Upserts a message thread and recomputes its two summary strings from all item details sent
     * by the API on every call. Existing threads only get their modified and locked dates
     * refreshed; language, type and submission are set at creation. The items themselves are not
     * stored here; createOrUpdateUserMessageItem does that.
     */
    public UserMessage createOrUpdateUserMessage(KaaveFaliApplication application,
                                                 Submission submission,
                                                 APIUserMessageDetails apiUserMessageDetails) {
        UserMessage userMessage = null;
        try {
            Dao<UserMessage, String> userMessageDao = application.getDatabaseHelper().getUserMessageDao();
            // Message threads are keyed by the String id sent by the API.
            userMessage = userMessageDao.queryForId(apiUserMessageDetails.getId());
            if (userMessage instanceof UserMessage) {
                userMessage.updateDetails(
                        apiUserMessageDetails.getDateModified(),
                        apiUserMessageDetails.getDateLocked());
            } else {
                userMessage = new UserMessage(
                        apiUserMessageDetails.getId(),
                        apiUserMessageDetails.getLanguage(),
                        apiUserMessageDetails.getType(),
                        submission,
                        apiUserMessageDetails.getDateModified());
            }
            // Zero means no TEXT item has been seen yet for either tracker.
            Long lastTimestamp = 0L;
            Long firstTimestamp = 0L;

            String userSummary = "";
            String tellerSummary = "";
            // Both summaries are chosen by timestamp alone, not by who sent the item: the latest
            // TEXT item becomes tellerSummary and the earliest becomes userSummary. For TEXT items
            // at 100 with a and at 300 with b plus an image at 50, userSummary is a and
            // tellerSummary is b. With no TEXT items both stay empty strings.
            for (APIUserMessageItemDetails itemDetails : apiUserMessageDetails.getMessageItems()) {
                if ("TEXT".equals(itemDetails.getType())) {
                    // Both comparisons are strict, so among items sharing a timestamp the one
                    // listed first wins.
                    if (itemDetails.getTimestamp() > lastTimestamp) {
                        tellerSummary = itemDetails.getContent();
                        lastTimestamp = itemDetails.getTimestamp();
                    }
                    if (firstTimestamp == 0 || itemDetails.getTimestamp() < firstTimestamp) {
                        userSummary = itemDetails.getContent();
                        firstTimestamp = itemDetails.getTimestamp();
                    }
                }
            }
            // Called in both branches, so the summaries are rewritten even when the thread already
            // existed.
            userMessage.updateSummary(userSummary, tellerSummary);
            userMessage.save(application, application.getDatabaseHelper().getUserMessageDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        // Null if the DAO or lookup failed; if the item loop or save failed, the object comes back
        // in whatever state it had reached.
        return userMessage;
    }

    /**
     * Stores one item of a message thread if it is not already there. The API detail gives no item
     * id, so the lookup key comes from UserMessageItem.generateId applied to the parent message
     * and the item timestamp.
     */
    public UserMessageItem createOrUpdateUserMessageItem(KaaveFaliApplication application, UserMessage userMessage,
                                                         APIUserMessageItemDetails apiUserMessageItemDetails) {
        UserMessageItem userMessageItem = null;
        try {
            Dao<UserMessageItem, String> userMessageItemDao = application.getDatabaseHelper().getUserMessageItemDao();
            userMessageItem = userMessageItemDao.queryForId(
                UserMessageItem.generateId(userMessage, apiUserMessageItemDetails.getTimestamp()));
            // Only missing items are built; sender, type and content of an item already stored are
            // never refreshed, though it is still saved again below.
            if (!(userMessageItem instanceof UserMessageItem)) {
                userMessageItem = new UserMessageItem(
                    userMessage,
                    apiUserMessageItemDetails.getByUser(),
                    apiUserMessageItemDetails.getType(),
                    apiUserMessageItemDetails.getContent(),
                    apiUserMessageItemDetails.getTimestamp());
            }
            userMessageItem.save(application, application.getDatabaseHelper().getUserMessageItemDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }

        return userMessageItem;
    }

    /**
     * Upserts a help category, refreshing its name and order when it already exists.
     */
    public HelpCategory createOrUpdateHelpCategory(KaaveFaliApplication application,
                                                   APIHelpCategoryDetails apiHelpCategoryDetails) {
        HelpCategory helpCategory = null;
        try {
            Dao<HelpCategory, String> helpCategoryDao = application.getDatabaseHelper().getHelpCategoryDao();
            helpCategory = helpCategoryDao.queryForId(apiHelpCategoryDetails.getId());
            // Help categories use String ids, like the chats.
            if (helpCategory instanceof HelpCategory) {
                helpCategory.updateDetails(apiHelpCategoryDetails.getName(), apiHelpCategoryDetails.getOrder());
            } else {
                helpCategory = new HelpCategory(apiHelpCategoryDetails.getId(),
                    apiHelpCategoryDetails.getName(), apiHelpCategoryDetails.getOrder());
            }
            helpCategory.save(application, application.getDatabaseHelper().getHelpCategoryDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return helpCategory;
    }

    /**
     * Upserts a help topic. Name, content and order are refreshed on update, while the category
     * argument is used only when the topic is first created, so a topic moved to another category
     * keeps its stored category here.
     */
    public HelpTopic createOrUpdateHelpTopic(KaaveFaliApplication application,
                                             HelpCategory category, APIHelpTopicDetails apiHelpTopicDetails) {
        HelpTopic helpTopic = null;
        try {
            Dao<HelpTopic, String> helpTopicDao = application.getDatabaseHelper().getHelpTopicDao();
            helpTopic = helpTopicDao.queryForId(apiHelpTopicDetails.getId());
            if (helpTopic instanceof HelpTopic) {
                helpTopic.updateDetails(apiHelpTopicDetails.getName(), apiHelpTopicDetails.getContent(),
                    apiHelpTopicDetails.getOrder());
            } else {
                helpTopic = new HelpTopic(category, apiHelpTopicDetails.getId(), apiHelpTopicDetails.getName(),
                    apiHelpTopicDetails.getContent(), apiHelpTopicDetails.getOrder());
            }
            helpTopic.save(application, application.getDatabaseHelper().getHelpTopicDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return helpTopic;
    }

    /**
     * Upserts a reading keyed by its Long API id. Updates touch lateness, rating, telling text and
     * read date; teller name, symbols, creation date and the deleted flag are written only at
     * creation. New readings are attached to the shared placeholder user from getDummyUser.
     */
    public Reading createOrUpdateReading(KaaveFaliApplication application, Submission submission,
                                         APIReadingDetails apiReadingDetails){

        Reading reading = null;
        try {
            Dao<Reading, Long> readingDao = application.getDatabaseHelper().getReadingDao();
            reading = readingDao.queryForId(apiReadingDetails.getId());
            if (reading instanceof Reading) {
                // Same ordinal mapping as for chats: the API number selects the Rating constant at
                // that position, and an out-of-range number throws, leaving the reading returned
                // unsaved.
                Reading.Rating rating = Reading.Rating.values()[apiReadingDetails.getRating()];
                reading.setLate(apiReadingDetails.getIsLate());
                reading.setRating(rating);
                reading.setTelling(apiReadingDetails.getTelling());
                reading.setDateRead(apiReadingDetails.getDateRead());
            } else {
                // getDummyUser also saves the placeholder user, so creating a reading writes a
                // User row as a side effect.
                User dummyUser = getDummyUser(application);
                reading = new Reading(
                        apiReadingDetails.getId(),
                        submission,
                        apiReadingDetails.getTellerName(),
                        apiReadingDetails.getTelling(),
                        dummyUser,
                        apiReadingDetails.getDateCreated(),
                        apiReadingDetails.getDateRead(),
                        apiReadingDetails.getSymbols(),
                        Reading.Rating.values()[apiReadingDetails.getRating()],
                        apiReadingDetails.isLate,
                        apiReadingDetails.isDeleted);
            }
            reading.save(application, application.getDatabaseHelper().getReadingDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
        return reading;
    }

    public Question createOrUpdateQuestion(KaaveFaliApplication application, Submission submission,
                                           APIQuestionDetails apiQuestionDetails) {
        Question question = null;
        try {
            Dao<Question, Long> questionDao = application.getDatabaseHelper().getQuestionDao();
            // Questions are keyed by their Long API id.
            question = questionDao.queryForId(apiQuestionDetails.getId());
            // An existing question only has its chosen answer index and text updated; type, tier,
            // pay type, wording and the pre-ask flag are fixed at creation.
            if (question instanceof Question) {
                question.updateAnswer(apiQuestionDetails.getAnswerIndex(),
                        apiQuestionDetails.getAnswerText());
            } else {
                // isPreAsk goes through Boolean.TRUE.equals, so a null from the API becomes false.
                question = new Question(submission,
                        apiQuestionDetails.getId(),
                        apiQuestionDetails.getType(),
                        apiQuestionDetails.getTier(),
                        apiQuestionDetails.getPayType(),
                        apiQuestionDetails.getQuestion(),
                        Boolean.TRUE.equals(apiQuestionDetails.isPreAsk()),
                        apiQuestionDetails.getAnswerIndex(),
                        apiQuestionDetails.getAnswerText());
            }
            question.save(application, application.getDatabaseHelper().getQuestionDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }

        return question;
    }

    /**
     * Returns the placeholder user stored under User.DUMMY_USER_ID, creating it with empty
     * strings, AUTO level and FALSE when absent. The user is saved on every call, even when it was
     * found, and null comes back only if the DAO or the lookup throws.
     */
    public User getDummyUser(KaaveFaliApplication application){
        User dummyUser = null;
        try {
            Dao<User, Long> userDao = application.getDatabaseHelper().getUserDao();
            dummyUser = userDao.queryForId(User.DUMMY_USER_ID);
            if (dummyUser == null){
                dummyUser = new User(User.DUMMY_USER_ID, "", User.Level.AUTO, "", Boolean.FALSE);
            }
            dummyUser.save(application, application.getDatabaseHelper().getUserDao());
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }

        return dummyUser;
    }

    /**
     * Despite the name, only creates. An existing symbol is returned untouched and not saved,
     * while a missing code gets a new Symbol with its flag set to false, saved straight away.
     */
    public Symbol createOrUpdateSymbol(KaaveFaliApplication application, String code) {
        Symbol symbol = null;

        try {
            Dao<Symbol, String> symbolDao = application.getDatabaseHelper().getSymbolDao();
            symbol = symbolDao.queryForId(code);
            if (symbol == null){
                symbol = new Symbol(code, false);
                symbol.save(application, application.getDatabaseHelper().getSymbolDao());
            }
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }

        return symbol;
    }


    /**
     * Carries the symbol whose image a DownloadSymbolImages task should fetch.
     */
    static class DownloadSymbolImageRequest {
        public Symbol symbol;

        public DownloadSymbolImageRequest(Symbol symbol) {
            this.symbol = symbol;
        }
    }

    /**
     * Background task that downloads a PNG for each requested symbol and passes it to the symbol
     * with the symbol DAO. The Integer parameters are ignored, and a null request list makes the
     * task do nothing.
     */
    static class DownloadSymbolImages extends AsyncTask<Integer, Void, Void> {
        List<DownloadSymbolImageRequest> requests;

        DownloadSymbolImages(List<DownloadSymbolImageRequest> requests) {
            this.requests = requests;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // The field is already typed as a List, so this test only rejects null.
                if (requests instanceof List<?>) {
                    // The application comes from the static app context, so the task holds no
                    // caller context of its own.
                    KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    for (DownloadSymbolImageRequest request : requests) {
                        // Each download has its own try, so one failing symbol is logged and
                        // reported and the loop moves on to the next.
                        try {
                            // The URL is the repository base, a slash, the symbol code and .png;
                            // for base B and code abc it is B/abc.png.
                            Bitmap bitmap = ImageUtils
                                .downloadBitmap(application.getSymbolsRepository()  + "/" + request.symbol.getCode() + ".png");
                            request.symbol.setImage(bitmap, application, application.getDatabaseHelper().getSymbolDao());

                        } catch (Exception ex) {
                            LOGE(TAG , ex.getMessage());
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures outside the per-request loop, such as the application context
                // not casting to KaaveFaliApplication.
                LOGE(TAG , e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
            return null;
        }
    }

    /**
     * Pairs a submission with the URL of the cup image to download as its thumbnail.
     */
    static class DownloadSubmissionImageRequest {
        public Submission submission;
        public String cupImageUrl;

        public DownloadSubmissionImageRequest(Submission submission, String cupImageUrl) {
            this.submission = submission;
            this.cupImageUrl = cupImageUrl;
        }
    }

    /**
     * Background task that downloads each submission's cup image, passes it to setThumbImage with
     * the submission DAO, then notifies the optional callback once.
     */
    static class DownloadSubmissionImages extends AsyncTask<Integer, Void, Void> {
        List<DownloadSubmissionImageRequest> requests;
        Handler.Callback callback = null;

        DownloadSubmissionImages(List<DownloadSubmissionImageRequest> requests, Handler.Callback callback) {
            this.requests = requests;
            this.callback = callback;

        }

        @Override
        protected Void doInBackground(Integer... params) {
                try {
                    if (requests instanceof List<?>) {
                        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        for (DownloadSubmissionImageRequest request : requests) {
                            // Per-request try, so a failed download or store for one submission
                            // does not stop the rest.
                            try {
                                Bitmap bitmap = ImageUtils
                                    .downloadBitmap(request.cupImageUrl);
                                    request.submission.setThumbImage(bitmap, application, application.getDatabaseHelper().getSubmissionDao());

                            } catch (Exception ex) {
                                LOGE(TAG, ex.getMessage());
                                KaaveCrash.getInstance().log(ex);
                            }
                        }
                    }

                    // The callback fires after the loop even if some downloads failed, with arg1
                    // set to 1. It runs on the task's worker thread because it is called from
                    // doInBackground, so UI work inside it has to be posted to the main thread. It
                    // is skipped when the callback is null or the outer block throws first.
                    if (callback instanceof Handler.Callback) {
                        // Message.obtain takes a message from the global pool; the message is
                        // handed straight to the callback rather than sent through a Handler.
                        Message message = Message.obtain();
                        message.arg1 = 1;
                        callback.handleMessage(message);
                    }
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                    KaaveCrash.getInstance().log(e);
                }
                return null;
        }
    }
}
