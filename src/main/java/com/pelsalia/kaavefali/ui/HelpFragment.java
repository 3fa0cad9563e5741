/*
 * Shows a help screen with three panels in one layout: a list that holds either help categories or
 * the topics of one category, a contact form, and a topic page rendered in a WebView. Each display
 * method makes one panel visible and hides the other two. Listing categories or topics runs an
 * AsyncTask on the serial executor that opens an ORMLite iterator sorted by the "order" column,
 * hands its raw Cursor to a static adapter, closes the iterator it replaces and sends a local
 * broadcast. Receivers registered between onResume and onPause answer that broadcast by attaching
 * the matching adapter to the RecyclerView. Tapping a category leads to displayTopics, and tapping
 * a topic leads to displayTopic; the contact form validates its fields and passes the message to
 * the remote API helper.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.HelpTopic;
import com.pelsalia.kaavefali.ui.layout.HelpCategoryCursorRecyclerAdapter;
import com.pelsalia.kaavefali.ui.layout.HelpTopicCursorRecyclerAdapter;
import com.pelsalia.kaavefali.ui.view.ActionEditText;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

public class HelpFragment  extends Fragment {
    private static final String TAG = LogUtils.makeLogTag("HelpFragment");

    /**
     * Set in onAttach from the host context; the interface has no members, so it only forces the
     * host to declare it.
     */
    private HelpFragmentDelegate delegate;

    LinearLayout topicsContainer;
    LinearLayout messagingContainer;
    LinearLayout topicDetailsContainer;

    Button addMessageButton;
    Button sendMessageButton;

    EditText contactName;
    EditText contactEmail;
    ActionEditText contactMessage;
    ProgressBar submitProgress;

    RecyclerView helpItemsList;

    WebView topicContent;
    TextView topicHeader;

    /**
     * Iterators whose cursors currently back the static adapters. Each load closes the previous
     * one only after the adapter has moved to the new cursor; onDestroyView and onDestroy close
     * whatever is still open.
     */
    private CloseableIterator<HelpCategory> itCategories = null;
    private CloseableIterator<HelpTopic> itTopics = null;
    /**
     * Shared by both load tasks. While it is true, a newly started task skips its query. Every
     * task clears it when its query step ends and again in onPostExecute, whether or not it ran a query.
     */
    private volatile boolean listingItems = false;

    /**
     * Submission the contact message refers to; null when the form was opened from the add-message
     * button.
     */
    private Long submissionId;
    /**
     * Navigation state read through the getters: displayCategories clears both ids, displayTopics
     * sets the category and clears the topic, and displayTopic sets the topic.
     */
    private String topicId;
    private String categoryId;

    /**
     * These adapters are static, so they outlive this fragment instance. The first load of each
     * fragment instance creates each one, and later loads only swap in a new cursor.
     */
    static HelpCategoryCursorRecyclerAdapter categoriesAdapter;
    static HelpTopicCursorRecyclerAdapter topicsAdapter;
    /**
     * Adapters this instance created. A mismatch with the static field, such as null in a fresh
     * instance, makes the next load build a new adapter with this instance's listener instead of
     * swapping the cursor of an adapter from another instance.
     */
    private HelpCategoryCursorRecyclerAdapter ownCategoriesAdapter;
    private HelpTopicCursorRecyclerAdapter ownTopicsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        topicsContainer = (LinearLayout)view.findViewById(R.id.layout_topics_container);
        messagingContainer = (LinearLayout)view.findViewById(R.id.layout_message_container);
        topicDetailsContainer = (LinearLayout) view.findViewById(R.id.layout_topic_details_container);

        addMessageButton = (Button) view.findViewById(R.id.buttonAddMessage);
        sendMessageButton = (Button) view.findViewById(R.id.buttonSendMessage) ;

        contactName = (EditText) view.findViewById(R.id.contact_subject);
        contactEmail = (EditText) view.findViewById(R.id.contact_email);
        contactMessage = (ActionEditText) view.findViewById(R.id.contact_message);
        submitProgress = (ProgressBar) view.findViewById(R.id.progressSendMessage);

        helpItemsList = (RecyclerView)view.findViewById(R.id.content_view);

        topicContent = (WebView) view.findViewById(R.id.topic_content);
        topicHeader = (TextView) view.findViewById(R.id.header_topic);


        addMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMessaging(null);
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendContactMessage();
            }
        });

        // Only the layout manager is set here; an adapter is attached later, when a load task's
        // broadcast reaches one of the receivers.
        setUpRecyclerView(getActivity());

        // Bundle.getLong returns a primitive that is boxed here, so any arguments bundle makes sId
        // non-null (0 when the key is absent) and opens the contact form; only a fragment without
        // arguments starts on the category list.
        Bundle args = getArguments();
        Long sId = null;
        if(args != null){
            sId = args.getLong("EXTRA_SUBMISSION_ID");
        }
        if(sId != null){
            displayMessaging(sId);
        }
        else {
            displayCategories();
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, a load that finishes still updates the static adapter, but nothing
        // attaches it to the list.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onCategoriesCursorReady);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onTopicsCursorReady);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These action strings must match the ones the load tasks broadcast from onPostExecute.
        IntentFilter localIntentFilter = new IntentFilter("HELP_CATEGORIES_CURSOR_READY_TO_LIST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onCategoriesCursorReady, localIntentFilter);
        localIntentFilter = new IntentFilter("HELP_TOPICS_CURSOR_READY_TO_LIST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onTopicsCursorReady, localIntentFilter);
    }

    /**
     * Runs when a category load has put its cursor into categoriesAdapter; a failure while
     * attaching is logged instead of thrown.
     */
    private BroadcastReceiver onCategoriesCursorReady = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                helpItemsList.setAdapter(categoriesAdapter);
            }
            catch(Exception e){
                KaaveCrash.getInstance().log(e);
            }
        }
    };

    /**
     * Same as the category receiver, but attaches topicsAdapter after a topic load.
     */
    private BroadcastReceiver onTopicsCursorReady = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                helpItemsList.setAdapter(topicsAdapter);
            }
            catch(Exception e){
                KaaveCrash.getInstance().log(e);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with ClassCastException when the host context does not declare
        // HelpFragmentDelegate.
        if (context instanceof HelpFragmentDelegate) {
            delegate = (HelpFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement HelpFragmentDelegate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same cleanup as onDestroyView; because each field is nulled after closing, the second of
        // the two callbacks finds nothing left to close.
        if (itCategories != null) {
            itCategories.closeQuietly();
            itCategories = null;
        }
        if (itTopics != null) {
            itTopics.closeQuietly();
            itTopics = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the iterators left open by the last loads and nulls them, so onDestroy does not
        // close them a second time.
        if (itCategories != null) {
            itCategories.closeQuietly();
            itCategories = null;
        }
        if (itTopics != null) {
            itTopics.closeQuietly();
            itTopics = null;
        }
    }

    private void setUpRecyclerView(Activity activity) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        helpItemsList.setLayoutManager(layoutManager);
        helpItemsList.setHasFixedSize(true);
    }

    /**
     * Every call starts a new task. SERIAL_EXECUTOR runs tasks one at a time in submission order,
     * so back-to-back requests finish in the order they were made.
     */
    private void loadCategories(){

        LoadCategoriesCursorTask loadCategoriesCursorTask = new LoadCategoriesCursorTask();
        loadCategoriesCursorTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void loadTopics(String category){

        LoadTopicsCursorTask loadTopicsCursorTask = new LoadTopicsCursorTask(category);
        loadTopicsCursorTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public Long getSubmissionId() {
        return submissionId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getTopicId() {
        return topicId;
    }

    /**
     * The load is only started here; the list keeps showing its current adapter until the load's
     * broadcast arrives.
     */
    public void displayCategories(){

        loadCategories();
        topicId = null;
        categoryId = null;
        topicsContainer.setVisibility(View.VISIBLE);
        messagingContainer.setVisibility(View.GONE);
        topicDetailsContainer.setVisibility(View.GONE);
    }

    /**
     * category is the id passed by the category listener; the task matches it against each topic's
     * helpCategory_id column.
     */
    public void displayTopics(String category){

        loadTopics(category);
        topicId = null;
        categoryId = category;
        topicsContainer.setVisibility(View.VISIBLE);
        messagingContainer.setVisibility(View.GONE);
        topicDetailsContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the topic synchronously on the calling thread. A failed query, or an id with no row
     * (queryForId then returns null and getName throws), falls back to the category list.
     */
    public void displayTopic(String topic){

        topicId = topic;
        topicsContainer.setVisibility(View.GONE);
        messagingContainer.setVisibility(View.GONE);
        topicDetailsContainer.setVisibility(View.VISIBLE);

        if (isAdded()) {
            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
            try {
                HelpTopic t = app.getDatabaseHelper().getHelpTopicDao().queryForId(topicId);
                topicHeader.setText(t.getName());
                // The topic content is loaded as an HTML string with UTF-8 encoding.
                topicContent.loadData(t.getContent(),
                        "text/html", "UTF-8");
            }
            catch(Exception e){
                displayCategories();
            }
        }
    }

    /**
     * Resets the form so it can be sent: the progress bar is hidden and the send button shown. It
     * also prefills contactName with the profile name and contactEmail with the profile contact
     * email, and leaves the message field as it was.
     */
    public void displayMessaging(Long sId){

        submissionId = sId;
        topicsContainer.setVisibility(View.GONE);
        messagingContainer.setVisibility(View.VISIBLE);
        topicDetailsContainer.setVisibility(View.GONE);

        submitProgress.setVisibility(View.GONE);
        sendMessageButton.setVisibility(View.VISIBLE);

        // isAdded guards the getActivity call, which has no activity to return while the fragment
        // is detached.
        if (isAdded()) {
            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();

            contactName.setText(app.getUserProfile().getName());
            contactEmail.setText(app.getUserProfile().getContactEmail());
        }
    }

    /**
     * Reads the three fields; a null message text becomes an empty string before validation.
     */
    private void sendContactMessage(){

        String title = contactName.getText().toString();
        String email = contactEmail.getText().toString();
        String message = "";
        if(contactMessage.getText() != null){
            message = contactMessage.getText().toString();
        }

        Context appContext = KaaveFaliApplication.getAppContextWrapper();

        // Checks run in order (subject, then email against Android's EMAIL_ADDRESS pattern, then
        // message) and stop at the first failure with a toast. For example, a blank subject
        // combined with a bad email reports only the subject.
        if(title.trim().isEmpty()){

            Toast toast = Toast.makeText(getActivity(), appContext.getString(R.string.empty_contact_subject), Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            Toast toast = Toast.makeText(getActivity(), appContext.getString(R.string.invalid_contact_email), Toast.LENGTH_SHORT);
            toast.show();
        }
        else if(message.trim().isEmpty()){

            Toast toast = Toast.makeText(getActivity(), appContext.getString(R.string.empty_contact_message), Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (isAdded()) {

            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();

            // Sending happens asynchronously, and submissionId may be null. The progress bar
            // replaces the send button so the form cannot be submitted again; in this class only
            // displayMessaging shows the button again.
            app.getAPIClientServiceHelperRemote().addContactMessage(title, email, message, submissionId);

            submitProgress.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Queries on a background thread, then installs the cursor and sends the ready broadcast on
     * the main thread.
     */
    private class LoadCategoriesCursorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the query was skipped or threw, and then onPostExecute changes nothing
         * and sends no broadcast.
         */
        private CloseableIterator<HelpCategory> loadedCategories = null;

        public LoadCategoriesCursorTask(){

        }

        /**
         * Reaches an adapter only when this task creates one; null or empty ids are ignored.
         */
        private HelpCategoryCursorRecyclerAdapter.HelpCategoryListener categoryListener = new HelpCategoryCursorRecyclerAdapter.HelpCategoryListener() {
            @Override
            public void onTouch(String cId) {
                if(cId != null && !cId.isEmpty()){
                    displayTopics(cId);
                }
            }
        };

        protected Void doInBackground(Void... params)
        {
            try{
                // Skip when another listing is still running
                if(!listingItems){
                    listingItems = true;

                    KaaveFaliApplication localDialrecApp = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());

                    // Categories are sorted ascending by their order column. One DAO builds the
                    // query, and the other runs it as an iterator.
                    QueryBuilder<HelpCategory, String> categoryQb = localDialrecApp.getDatabaseHelper().getHelpCategoryDataDao().queryBuilder();
                    categoryQb.orderBy("order", true);
                    PreparedQuery<HelpCategory> preparedCategoryQuery = categoryQb.prepare();
                    loadedCategories = localDialrecApp.getDatabaseHelper().getHelpCategoryDao().iterator(preparedCategoryQuery);
                }
            }
            catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
            // Cleared outside the try, so an exception in the query cannot leave the flag set and
            // block later loads.
            listingItems = false;

            return null;
        }

        public void onPostExecute(Void result)
        {
            if(loadedCategories != null) {

                KaaveFaliApplication localDialrecApp = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
                // Unwraps the ORMLite results to reach the Android Cursor that the adapter reads.
                AndroidDatabaseResults results = (AndroidDatabaseResults)loadedCategories.getRawResults();
                Cursor cursor = results.getRawCursor();

                // The listener is only supplied when the adapter is created. Later loads by this
                // fragment keep the listener from its first task.
                if(categoriesAdapter == null || categoriesAdapter != ownCategoriesAdapter){
                    categoriesAdapter = ownCategoriesAdapter = new HelpCategoryCursorRecyclerAdapter(cursor, categoryListener);
                }
                else {
                    categoriesAdapter.swapCursor(cursor);
                }
                // The old iterator is closed only after the adapter has moved to the new cursor.
                if (itCategories != null) {
                    itCategories.closeQuietly();
                }
                itCategories = loadedCategories;

                // On this broadcast, the fragment's receiver attaches categoriesAdapter to the
                // list, as long as the fragment is resumed.
                Intent localIntent = new Intent("HELP_CATEGORIES_CURSOR_READY_TO_LIST");
                LocalBroadcastManager.getInstance(localDialrecApp).sendBroadcast(localIntent);
            }
            listingItems = false;
        }
    }

    /**
     * Same flow as the category task, limited to the topics of one category.
     */
    private class LoadTopicsCursorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's categoryId and holds the id this task was created with.
         */
        private String categoryId;
        private CloseableIterator<HelpTopic> loadedTopics = null;
        public LoadTopicsCursorTask(String cId){
            categoryId = cId;
        }

        private HelpTopicCursorRecyclerAdapter.HelpTopicListener topicListener = new HelpTopicCursorRecyclerAdapter.HelpTopicListener() {
            @Override
            public void onTouch(String tId) {
                if(tId != null && !tId.isEmpty()){
                    displayTopic(tId);
                }
            }
        };

        protected Void doInBackground(Void... params)
        {
            try{
                // Skip when another listing is still running
                if(!listingItems){
                    listingItems = true;

                    KaaveFaliApplication localDialrecApp = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());

                    QueryBuilder<HelpTopic, String> topicQb = localDialrecApp.getDatabaseHelper().getHelpTopicDataDao().queryBuilder();
                    // Keeps only topics whose helpCategory_id column equals this task's category
                    // id.
                    topicQb.where().eq("helpCategory_id", categoryId);

                    topicQb.orderBy("order", true);

                    PreparedQuery<HelpTopic> preparedTopicQuery = topicQb.prepare();

                    loadedTopics = localDialrecApp.getDatabaseHelper().getHelpTopicDao().iterator(preparedTopicQuery);
                }
            }
            catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
            listingItems = false;

            return null;
        }

        public void onPostExecute(Void result)
        {
            if(loadedTopics != null) {

                KaaveFaliApplication localDialrecApp = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
                AndroidDatabaseResults results = (AndroidDatabaseResults)loadedTopics.getRawResults();
                Cursor cursor = results.getRawCursor();

                // Same rule as for categories: a fresh fragment instance builds a new adapter with
                // topicListener, and otherwise only the cursor is swapped.
                if(topicsAdapter == null || topicsAdapter != ownTopicsAdapter){
                    topicsAdapter = ownTopicsAdapter = new HelpTopicCursorRecyclerAdapter(cursor, topicListener);
                }
                else {
                    topicsAdapter.swapCursor(cursor);
                }
                // Closed only after topicsAdapter has moved to the new cursor.
                if (itTopics != null) {
                    itTopics.closeQuietly();
                }
                itTopics = loadedTopics;

                Intent localIntent = new Intent("HELP_TOPICS_CURSOR_READY_TO_LIST");
                LocalBroadcastManager.getInstance(localDialrecApp).sendBroadcast(localIntent);
            }

            listingItems = false;
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface HelpFragmentDelegate {

    }
}
