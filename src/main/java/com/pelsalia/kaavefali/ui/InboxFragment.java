/*
 * Shows an inbox in one of two modes: the list of the user's messages, or the items of one message
 * with a reply bar and a full-screen image view. onCreateView reads an optional message id from
 * the arguments and starts a background task that builds an ORMLite query, keeps its iterator
 * open, and wraps the iterator's raw Android cursor in a shared static adapter. The task then
 * sends a local broadcast, and a receiver registered between onResume and onPause attaches that
 * adapter to its list. Touching a message passes its id to the host activity through the delegate,
 * touching an image item shows the image, and swiping a message left marks it for pending removal
 * while red backgrounds are drawn behind the swipe and behind the gap during item animations.
 */
package com.pelsalia.kaavefali.ui;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGD;
import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.models.UserMessageItem;
import com.pelsalia.kaavefali.ui.layout.UserMessageCursorRecyclerAdapter;
import com.pelsalia.kaavefali.ui.layout.UserMessageItemCursorRecyclerAdapter;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.facebook.drawee.view.SimpleDraweeView;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

public class InboxFragment extends Fragment {

  /**
   * Set in onAttach from the host activity and used by messageListener to open a message's
   * details.
   */
  private InboxFragmentDelegate delegate;

  private final static String TAG = LogUtils.makeLogTag("InboxFragment");

  /**
   * Request code sent along with the storage permission request in selectPicture.
   */
  private static final int REQUEST_CODE_SELECT_IMAGE = 101;

  LinearLayout messagesContainer;
  LinearLayout messageItemsContainer;
  LinearLayout addReplyContainer;
  RelativeLayout imageDisplayContainer;

  SimpleDraweeView imageDisplay;
  ImageView imageClose;
  ImageView attachImageIcon;
  ImageView sendReplyIcon;
  EditText replyMessage;

  RecyclerView messagesList;
  RecyclerView messageItemsList;
  TextView messagesListEmpty;

  /**
   * Taken from the "EXTRA_MESSAGE_ID" argument; null selects list mode. The reply button and
   * onItemsCursorReady read this field, while LoadMessageItemsCursorTask queries with its own
   * copy.
   */
  String messageId;

  /**
   * Set to true on the worker thread when a load starts and cleared in onPostExecute on the main
   * thread. While it is true, a second task runs no query, and its onPostExecute works with
   * whatever iterator is already held.
   */
  private boolean listingMessages;
  private boolean listingMessageItems;

  /**
   * Each iterator owns the database cursor that the matching static adapter reads, so it must stay
   * open while the adapter shows it. It is closed only in onDestroyView or onDestroy.
   */
  private CloseableIterator<UserMessage> itMessages = null;
  private CloseableIterator<UserMessageItem> itMessageItems = null;

  @Override
  public void onDestroy() {
    super.onDestroy();

    // onDestroyView normally closes and nulls these first, so here they are usually null. These
    // checks catch an iterator that a background task assigned after the view was gone.
    if (itMessages != null) {
      itMessages.closeQuietly();
      itMessages = null;
    }
    if (itMessageItems != null) {
      itMessageItems.closeQuietly();
      itMessageItems = null;
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Closing the iterator also closes the cursor behind the static adapter, so the adapter is
    // dropped too. The next load then creates a fresh adapter instead of swapping a cursor into
    // one whose cursor is closed.
    if (itMessages != null) {
      itMessages.closeQuietly();
      itMessages = null;
      messagesAdapter = null;
    }
    if (itMessageItems != null) {
      itMessageItems.closeQuietly();
      itMessageItems = null;
      messageItemsAdapter = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // LocalBroadcastManager does not queue broadcasts, so a "cursor ready" broadcast sent while
    // the fragment is paused is lost. The list then stays unattached until a later load broadcasts
    // again.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMessagesCursorReady);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onItemsCursorReady);
  }

  @Override
  public void onResume() {
    super.onResume();

    // These action strings must match the ones that the two tasks' onPostExecute methods
    // broadcast.
    IntentFilter filterMessagesCursor = new IntentFilter("MESSAGES_CURSOR_READY_TO_LIST");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMessagesCursorReady, filterMessagesCursor);

    IntentFilter filterItemsCursor = new IntentFilter("MESSAGE_ITEMS_CURSOR_READY_TO_LIST");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onItemsCursorReady, filterItemsCursor);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement the delegate, or attaching fails with ClassCastException.
    if (context instanceof InboxFragmentDelegate) {
      delegate = (InboxFragmentDelegate) context;
    } else {
      throw new ClassCastException(context.toString() + " must implement InboxFragmentDelegate");
    }
  }

  public String getMessageId() {
    return messageId;
  }

  public static void hideKeyboardFrom(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Uses the given view's window token; flags 0 means no special hide conditions.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Both adapters are static, so every instance of this fragment shares them. A load creates each
   * one when none is held (first load, or after the view that loaded it was destroyed), and
   * otherwise only swaps in the new cursor.
   */
  static UserMessageCursorRecyclerAdapter messagesAdapter;
  static UserMessageItemCursorRecyclerAdapter messageItemsAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

    messagesContainer = (LinearLayout) rootView.findViewById(R.id.layoutMessages);
    messageItemsContainer = (LinearLayout) rootView.findViewById(R.id.layoutMessageItems);
    addReplyContainer = (LinearLayout) rootView.findViewById(R.id.layoutAddReply);
    imageDisplayContainer = (RelativeLayout) rootView.findViewById(R.id.layoutImageDisplay);

    imageDisplay = (SimpleDraweeView) rootView.findViewById(R.id.imageViewImageDisplay);
    imageClose = (ImageView) rootView.findViewById(R.id.imageViewImageClose);
    attachImageIcon = (ImageView) rootView.findViewById(R.id.imageViewAttachImage);
    sendReplyIcon = (ImageView) rootView.findViewById(R.id.imageViewSendReply);
    replyMessage = (EditText) rootView.findViewById(R.id.editTextReply);

    messagesList = (RecyclerView) rootView.findViewById(R.id.listMessages);
    messageItemsList = (RecyclerView) rootView.findViewById(R.id.listMessageItems);
    messagesListEmpty = (TextView) rootView.findViewById(R.id.textViewMessagesListEmpty);

    // A message id in the arguments opens that message's items; without one the message list is
    // loaded.
    Bundle arguments = getArguments();
    if (arguments != null) {
      messageId = arguments.getString("EXTRA_MESSAGE_ID");
    }

    // Tints the send icon fully opaque white.
    sendReplyIcon.setColorFilter(Color.argb(255, 255, 255, 255));
    sendReplyIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String reply = replyMessage.getText().toString();
        // Input made only of whitespace is ignored, but the reply is sent as typed, without
        // trimming. The field is cleared and the keyboard hidden as soon as the helper call
        // returns.
        if (!reply.trim().isEmpty()) {
          KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
          application.getAPIClientServiceHelperRemote().addContactReply(messageId, reply, null);

          replyMessage.setText("");
          hideKeyboardFrom(application, replyMessage);
        }
      }
    });

    attachImageIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectPicture();
      }
    });

    imageClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideImage();
      }
    });

    // Sets up layout managers and swipe handling before the first load, so the adapter that a
    // receiver attaches later lands in a configured list.
    setUpRecyclerView(getActivity());

    if (messageId != null) {
      loadMessage(messageId);
    } else {
      loadMessages();
    }
    return rootView;
  }

  /**
   * Runs on the main thread after LoadMessagesCursorTask has built or updated messagesAdapter. Any
   * exception is logged and reported instead of being thrown.
   */
  private BroadcastReceiver onMessagesCursorReady = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        LOGD(TAG, "onMessagesCursorReady");
        // The adapter is set again even when it is the same instance whose cursor was just
        // swapped. The empty label is shown only when the new cursor has no rows.
        messagesList.setAdapter(messagesAdapter);
        if (messagesAdapter.getItemCount() == 0) {
          messagesListEmpty.setVisibility(View.VISIBLE);
        } else {
          messagesListEmpty.setVisibility(View.GONE);
        }
      } catch (Exception e) {
        LOGE(TAG, "onMessagesCursorReady", e);
        KaaveCrash.getInstance().log(e);
      }
    }
  };

  private BroadcastReceiver onItemsCursorReady = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Looks up the message by the fragment's messageId to decide on the reply bar. The bar is
        // shown only for a message that exists, is replyable and is not locked.
        UserMessage item = application.getDatabaseHelper().getUserMessageDao().queryForId(messageId);

        if (item != null && item.isReplyable() && (!item.isLocked())) {
          addReplyContainer.setVisibility(View.VISIBLE);
        } else {
          addReplyContainer.setVisibility(View.GONE);
        }

        LOGD(TAG, "onItemsCursorReady: listing cursor via DEMO ");

        messageItemsList.setAdapter(messageItemsAdapter);
        // Items are ordered by time ascending, so the newest is last. For example, with 5 items
        // the list scrolls to position 4.
        messageItemsList.scrollToPosition(messageItemsAdapter.getCount() - 1);

        // Opening the items counts as reading the message, and the read flag is saved through the
        // message DAO.
        item.markAsRead();
        item.save(application, application.getDatabaseHelper().getUserMessageDao());

      } catch (Exception e) {
        LOGE(TAG, "onItemsCursorReady failed", e);
        KaaveCrash.getInstance().log(e);
      }
    }
  };

  /**
   * Runs the message query on a pool thread, then builds or updates messagesAdapter on the main
   * thread in onPostExecute and announces it by broadcast.
   */
  private class LoadMessagesCursorTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {

      try {
        if (listingMessages) {
          LOGD(TAG, "LoadMessagesCursorTask.doInBackground: LOADING IN PROGRESS ");
        } else {
          LOGD(TAG, "LoadMessagesCursorTask.doInBackground: LOADING FRESH ");
          listingMessages = true;

          KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
          QueryBuilder<UserMessage, String> userMessageQb = application.getDatabaseHelper().getUserMessageDataDao().queryBuilder();
          Where<UserMessage, String> w = userMessageQb.where();
          // Keeps only messages without a deletion date whose language equals the active language
          // in lower case, with the most recently modified first.
          w.and(w.isNull("dateDeleted"), w.eq("language", application.getActiveLanguageTranslated().toLowerCase()));
          userMessageQb.orderBy("dateModified", false);
          // The query comes from the data DAO's builder but is run through getUserMessageDao. The
          // iterator is kept open so that its cursor can back the adapter.
          itMessages = application.getDatabaseHelper().getUserMessageDao().iterator(userMessageQb.prepare());

          LOGD(TAG, "LoadMessagesCursorTask.doInBackground: LOADING DONE ");
        }
      } catch (Exception e) {
        LOGE(TAG, "LoadMessagesCursorTask.doInBackground: " + e.getMessage());
        KaaveCrash.getInstance().log(e);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void param) {
      // The logged flag is true when no iterator is held.
      LOGD(TAG, "LoadMessagesCursorTask.onPostExecute: Iterator " + (itMessages == null));
      if (itMessages != null) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Unwraps ORMLite's Android results to reach the raw Cursor. The cursor stays tied to the
        // iterator and is closed with it.
        AndroidDatabaseResults results = (AndroidDatabaseResults) itMessages.getRawResults();
        Cursor cursor = results.getRawCursor();

        // A new adapter is needed on the first load and after onDestroyView has dropped the old
        // one. Otherwise only the cursor is swapped.
        if (messagesAdapter == null) {
          messagesAdapter = new UserMessageCursorRecyclerAdapter(cursor, messageListener);
        } else {
          messagesAdapter.swapCursor(cursor);
        }

        // Only a receiver registered in onResume reacts to this, so the list is attached only
        // while the fragment is resumed.
        Intent intent = new Intent("MESSAGES_CURSOR_READY_TO_LIST");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
      }

      // Cleared on the main thread whether or not a query ran or succeeded.
      listingMessages = false;
    }
  }

  /**
   * Loads the items of one message the same way LoadMessagesCursorTask loads messages, with its
   * own guard flag, iterator, adapter and broadcast.
   */
  private class LoadMessageItemsCursorTask extends AsyncTask<Void, Void, Void> {
    /**
     * This field shadows the fragment's messageId; the query uses this one.
     */
    String messageId = null;

    LoadMessageItemsCursorTask(String messageId) {
      this.messageId = messageId;
    }

    @Override
    protected Void doInBackground(Void... params) {

      try {
        if (listingMessageItems) {
          LOGD(TAG, "LoadMessageItemsCursorTask.doInBackground: LOADING IN PROGRESS ");
        } else {
          LOGD(TAG, "LoadMessageItemsCursorTask.doInBackground: LOADING FRESH ");
          listingMessageItems = true;

          KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
          QueryBuilder<UserMessageItem, String> userMessageItemQb = application.getDatabaseHelper().getUserMessageItemDataDao().queryBuilder();
          // Selects items whose foreign key column matches the message id, oldest first.
          userMessageItemQb.where().eq("userMessage_id", messageId);
          userMessageItemQb.orderBy("time", true);
          itMessageItems = application.getDatabaseHelper().getUserMessageItemDao().iterator(userMessageItemQb.prepare());

          LOGD(TAG, "LoadMessageItemsCursorTask.doInBackground: LOADING DONE ");
        }
      } catch (Exception e) {
        LOGE(TAG, "LoadMessageItemsCursorTask.doInBackground: " + e.getMessage());
        KaaveCrash.getInstance().log(e);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void param) {
      LOGD(TAG, "LoadMessageItemsCursorTask.onPostExecute: Iterator " + (itMessageItems == null));

      if (itMessageItems != null) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        AndroidDatabaseResults results = (AndroidDatabaseResults) itMessageItems.getRawResults();
        Cursor cursor = results.getRawCursor();

        if (messageItemsAdapter == null) {
          messageItemsAdapter = new UserMessageItemCursorRecyclerAdapter(cursor, messageItemListener);

        } else {
          messageItemsAdapter.swapCursor(cursor);
        }

        Intent intent = new Intent("MESSAGE_ITEMS_CURSOR_READY_TO_LIST");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
      }

      listingMessageItems = false;
    }

    /**
     * A new listener is made for each task, but only the task that creates messageItemsAdapter
     * hands its listener over. Later tasks swap cursors and keep the first listener. Only "IMAGE"
     * items react, and their data is parsed as an image URI.
     */
    private UserMessageItemCursorRecyclerAdapter.UserMessageItemListener messageItemListener = new UserMessageItemCursorRecyclerAdapter.UserMessageItemListener() {
      @Override
      public void onTouch(String messageItemId, String type, String data) {
        if ("IMAGE".equals(type)) {
          loadImage(data);
        }
      }
    };
  }

  /**
   * Starts the item load on the thread pool and switches to the items container right away. The
   * reply bar stays hidden until onItemsCursorReady decides on it.
   */
  public void loadMessage(String messageId) {

    LoadMessageItemsCursorTask task = new LoadMessageItemsCursorTask(messageId);
    // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting on the
    // serial default executor.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    messagesContainer.setVisibility(View.GONE);
    messageItemsContainer.setVisibility(View.VISIBLE);
    addReplyContainer.setVisibility(View.GONE);
    imageDisplayContainer.setVisibility(View.GONE);
  }

  /**
   * Starts the message load on the thread pool and shows the message list container. The list
   * itself appears once onMessagesCursorReady attaches the adapter.
   */
  public void loadMessages() {
    LoadMessagesCursorTask task = new LoadMessagesCursorTask();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    messagesContainer.setVisibility(View.VISIBLE);
    messageItemsContainer.setVisibility(View.GONE);
    addReplyContainer.setVisibility(View.GONE);
    imageDisplayContainer.setVisibility(View.GONE);
  }

  /**
   * Ignores null or empty ids; any other id is handed to the host activity to open that message.
   */
  private UserMessageCursorRecyclerAdapter.UserMessageListener messageListener = new UserMessageCursorRecyclerAdapter.UserMessageListener() {
    @Override
    public void onTouch(String messageId) {
      if (messageId != null && !messageId.isEmpty()) {
        delegate.switchToMessageDetails(messageId);
      }
    }
  };

  /**
   * Implemented by the host activity, which handles moving from the list to one message's details.
   */
  public interface InboxFragmentDelegate {

    void switchToMessageDetails(String messageId);
  }

  private void setUpRecyclerView(Activity activity) {
    messagesList.setLayoutManager(new LinearLayoutManager(activity));
    // Declares that adapter changes do not alter the RecyclerView's own size, so item updates need
    // no full relayout.
    messagesList.setHasFixedSize(true);

    messageItemsList.setLayoutManager(new LinearLayoutManager(activity));
    messageItemsList.setHasFixedSize(true);

    setUpItemTouchHelper();
    setUpAnimationDecoratorHelper();
  }

  private void setUpItemTouchHelper() {
    // Allows no drag directions and only left swipes, and is attached to messagesList alone.
    ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

      Drawable background;
      Drawable xMark;
      int xMarkMargin;
      // The drawables are built once on the first draw and then reused on every frame.
      boolean initiated;

      private void init() {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        background = new ColorDrawable(Color.RED);
        xMark = ContextCompat.getDrawable(context, R.drawable.ic_trash_can_white_36dp);
        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
        initiated = true;
      }

      // Returning 0 turns off swiping for a row that the adapter says cannot be removed or is
      // already pending removal. Any other row gets the left swipe set in the constructor.
      @Override public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();

        if (!messagesAdapter.canBeRemoved(position)) {
          return 0;
        }
        if (messagesAdapter.isPendingRemoval(position)) {
          return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Dragging is not supported, so no move is ever accepted.
        return false;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // A completed swipe does not delete anything itself; it asks the adapter to mark the row
        // as pending removal.
        int position = viewHolder.getAdapterPosition();
        UserMessageCursorRecyclerAdapter testAdapter = (UserMessageCursorRecyclerAdapter) messagesAdapter;
        testAdapter.pendingRemoval(position);
      }

      @Override
      public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // this method can get called for viewholders that are already swiped away
        if (viewHolder.getAdapterPosition() == -1) {
          // not interested in those
          return;
        }
        if (!initiated) {
          init();
        }

        // draw red background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(canvas);

        // draw x mark
        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = xMark.getIntrinsicWidth();
        int intrinsicHeight = xMark.getIntrinsicWidth();

        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - xMarkMargin;
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;

        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
        xMark.draw(canvas);
        // The superclass call moves the item view by dX, so the background and icon show through
        // the space the row leaves behind.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      }
    };
    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
    mItemTouchHelper.attachToRecyclerView(messagesList);
  }

  private void setUpAnimationDecoratorHelper() {
    // Paints red over the gap left by a removed message while the remaining rows animate into
    // place.
    messagesList.addItemDecoration(new RecyclerView.ItemDecoration() {

      // we want to cache this and not allocate anything repeatedly in the onDraw method
      Drawable background;
      boolean initiated;

      private void init() {
        background = new ColorDrawable(Color.RED);
        initiated = true;
      }

      @Override
      public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        if (!initiated) {
          init();
        }

        // only if animation is in progress
        if (parent.getItemAnimator() != null) {
          if (parent.getItemAnimator().isRunning()) {
            // some items might be animating down and some items might be animating up to close the gap left by the removed item
            // this is not exclusive, both movement can be happening at the same time

            // find first child with translationY > 0
            // and last one with translationY < 0
            // we're after a rect that is not covered in recycler-view views at this point in time
            int width = parent.getWidth();
            // If no translated child is found, top and bottom stay 0 and the red rectangle has no
            // height.
            int top = 0;
            int bottom = 0;
            View lastViewComingDownView = null;
            View firstViewComingUpView = null;

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager != null) {
              int childCount = parent.getLayoutManager().getChildCount();
              for (int i = 0; i < childCount; i++) {
                View child = parent.getLayoutManager().getChildAt(i);
                if (child != null) {
                  if (child.getTranslationY() < 0) {
                    // view is coming down
                    lastViewComingDownView = child;
                  } else if (child.getTranslationY() > 0) {
                    // view is comingUp
                    if (firstViewComingUpView == null) {
                      firstViewComingUpView = child;
                    }
                  }
                }
              }
            }

            // For example, a child above with bottom 400 and translationY -100 gives top 300. A
            // child below with top 400 and translationY 160 gives bottom 560, so red fills y 300
            // to 560.
            if (lastViewComingDownView != null && firstViewComingUpView != null) {
              // views are coming down AND going up to fill the void
              top = lastViewComingDownView.getBottom() + (int)lastViewComingDownView.getTranslationY();
              bottom = firstViewComingUpView.getTop() + (int)firstViewComingUpView.getTranslationY();
            }else if (lastViewComingDownView != null) {
              // views are going down to fill the void
              top = lastViewComingDownView.getBottom() + (int)lastViewComingDownView.getTranslationY();
              bottom = lastViewComingDownView.getBottom();
            }else if (firstViewComingUpView != null) {
              // views are coming up to fill the void
              top = firstViewComingUpView.getTop();
              bottom = firstViewComingUpView.getTop() + (int)firstViewComingUpView.getTranslationY();
            }

            background.setBounds(0, top, width, bottom);
            background.draw(canvas);
          }
        }
        super.onDraw(canvas, parent, state);
      }

    });
  }

  //SELECT IMAGE START

  public void selectPicture() {

    // Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested. When
    // asked, the method returns without opening the picker, so the user must tap again after
    // granting.
    if (ContextCompat.checkSelfPermission(getActivity(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(getActivity(),
          new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
          REQUEST_CODE_SELECT_IMAGE);
    } else {

      Context context = KaaveFaliApplication.getAppContextWrapper();
      // Opens the picker for a single image with no camera option, grouped by folder and using the
      // app's theme. ReturnMode.NONE keeps the picker open after selection instead of returning at
      // once.
      ImagePicker picker = ImagePicker.create(this).single();
      picker.showCamera(false);
      picker.folderMode(true);
      picker.toolbarFolderTitle(context.getString(R.string.select_photo));
      picker.toolbarImageTitle(context.getString(R.string.select_image));
      picker.theme(R.style.ThemeImagePicker);
      picker.enableLog(false);
      picker.returnMode(ReturnMode.NONE);
      picker.start();
    }
  }

  public void loadImage(String imageUri) {
    // Shows the image in the Fresco view in place of the item list. The reply bar's visibility is
    // left as it was.
    imageDisplay.setImageURI(Uri.parse(imageUri));

    messageItemsContainer.setVisibility(View.GONE);
    imageDisplayContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Reverses loadImage, bringing the item list back and hiding the image view.
   */
  public void hideImage() {
    messageItemsContainer.setVisibility(View.VISIBLE);
    imageDisplayContainer.setVisibility(View.GONE);
  }

  // SELECT IMAGE END
}
