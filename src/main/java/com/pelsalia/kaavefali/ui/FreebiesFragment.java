/*
 * Shows the application's pending freebie requests or freebie transfers as a two-column checklist
 * of users and submits the user's choice. populateData copies the application's lists into
 * FreebieItem lists, and updateViews (run on every resume) picks transfers when any exist,
 * otherwise requests. It pairs the items into FreebieRowItems and binds them through
 * FreebiesAdapter, which loads profile pictures with DownloadImageTask. Tapping a cell flips that
 * item's checked flag, and the submit button reads those flags. Transfers go to
 * processReceivedFreebieTransfers after an optional confirmation, while requests have unselected
 * ids deleted and selected ids sent through the Facebook helper's dialog. Several paths cast
 * getActivity() to Submissions, so the fragment must be hosted by that activity.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.ralrolor.mobihelp.Mobihelp;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Selection state lives in the shared FreebieItem objects, reached through freebieRowItems, which
 * the submit listener, updateViews and the adapter all use.
 */
public class FreebiesFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    private ListView lvFreebies;
    private TextView txtHeader;
    private Button btnSubmit;
    /**
     * Rebuilt by updateViews and passed as the same list object to FreebiesAdapter, so the submit
     * handler reads exactly the rows on screen.
     */
    private List<FreebieRowItem> freebieRowItems = new LinkedList<FreebieRowItem>();
    /**
     * Filled only by populateData, which runs in onCreateView, so the checked flags of these items
     * survive onResume rebuilds and are reset only when the view is created again.
     */
    private List<FreebieItem> freebieRequests = new LinkedList<FreebieItem>();
    private List<FreebieItem> freebieTransfers = new LinkedList<FreebieItem>();
    private ArrayAdapter freebiesAdapter;
    /**
     * Decides both the labels in updateViews and the submit branch; it stays false until the first
     * updateViews call.
     */
    private boolean isTransfers = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_freebies, container, false);

        lvFreebies = (ListView) result.findViewById(R.id.freebiesList);
        txtHeader = (TextView) result.findViewById(R.id.headerText);
        btnSubmit = (Button) result.findViewById(R.id.submitButton);

        // Splits every displayed item into selected and unselected ids by its checked flag. Items
        // start checked, so submitting without touching the list selects everyone.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Long> selectedFacebookIds = new LinkedList<Long>();
                final List<Long> unselectedFacebookIds = new LinkedList<Long>();

                for (FreebieRowItem freebieRowItem : freebieRowItems) {
                    // The instanceof test is false for null, so it also skips the empty right cell
                    // on the last row when the item count is odd.
                    if(freebieRowItem.freebieItemLeft instanceof FreebieItem) {
                        if (freebieRowItem.freebieItemLeft.checked) {
                            selectedFacebookIds.add(freebieRowItem.freebieItemLeft.facebookId);
                        } else {
                            unselectedFacebookIds.add(freebieRowItem.freebieItemLeft.facebookId);
                        }
                    }
                    if(freebieRowItem.freebieItemRight instanceof FreebieItem) {
                        if (freebieRowItem.freebieItemRight.checked) {
                            selectedFacebookIds.add(freebieRowItem.freebieItemRight.facebookId);
                        } else {
                            unselectedFacebookIds.add(freebieRowItem.freebieItemRight.facebookId);
                        }
                    }
                }

                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                // Transfers: when every one is selected, they are processed at once; otherwise the
                // user must confirm first, and choosing No leaves everything as it was.
                if(isTransfers) {
                    // ask for confirmation when not all transfers are selected
                    if(!unselectedFacebookIds.isEmpty()) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setContentText(
                                        getActivity().getString(R.string.dialog_message_not_selected_all_freebies))
                                .setConfirmText(getActivity().getString(R.string.dialog_button_yes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        consumeFreebieTransfers(
                                                selectedFacebookIds, unselectedFacebookIds);
                                    }
                                })
                                .setCancelText(getActivity().getString(R.string.dialog_button_no))
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        consumeFreebieTransfers(selectedFacebookIds, unselectedFacebookIds);
                    }
                } else {
                    // Requests: unselected ones are deleted on the server first, even when the
                    // list is empty because all were chosen. Selected ones are sent through the
                    // Facebook dialog. With nothing selected, no dialog appears and the activity
                    // returns to its list.
                    app.getAPIClientServiceHelper()
                            .deleteReceivedFreebieRequests(unselectedFacebookIds, app);
                    if(!selectedFacebookIds.isEmpty()) {
                        sendFreebies(selectedFacebookIds);
                    } else {
                        // switch to submissions fragment
                        ((Submissions)getActivity()).switchToSubmissionsList();
                    }
                }
            }
        });

        populateData();

        Mobihelp.leaveBreadCrumb("Freebie requests/transfers view is displayed");

        return result;
    }

    /**
     * Shows the host activity's indeterminate progress indicator and passes both id lists to the
     * API helper, which handles accepting selected transfers and rejecting the rest.
     */
    private void consumeFreebieTransfers(List<Long> selectedFacebookIds, List<Long> unselectedFacebookIds) {
        // mark Submissions activity as busy
        ((Submissions)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        // process received transfers
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.getAPIClientServiceHelper()
                .processReceivedFreebieTransfers(selectedFacebookIds, unselectedFacebookIds, app);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows are rebuilt on each resume, so the views always match the current contents of
     * freebieTransfers and freebieRequests.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateViews();
    }

    /**
     * Replaces both local lists with fresh FreebieItem wrappers around the application's current
     * data, so every item starts checked again.
     */
    private void populateData() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // populate free coffee requests
        freebieRequests.clear();
        for (KaaveFaliAPIClient.APIFreebieFacebookRequest freebieRequest : app.getFreebieRequests()) {
            freebieRequests.add(new FreebieItem(freebieRequest));
        }
        // populate free coffee transfers
        freebieTransfers.clear();
        for (KaaveFaliAPIClient.APIFreebieFacebookRequest freebieTransfer : app.getFreebieTransfers()) {
            freebieTransfers.add(new FreebieItem(freebieTransfer));
        }
    }

    /**
     * Example: five transfers give the plural header and rows [1,2], [3,4], [5,empty]. With no
     * transfers and no requests, the singular request header is shown above an empty list.
     */
    public void updateViews() {
        isTransfers = !freebieTransfers.isEmpty();

        List<FreebieItem> items = isTransfers ? freebieTransfers : freebieRequests;

        if(isTransfers) {
            btnSubmit.setText(getActivity().getString(R.string.dialog_button_accept));
            // The plural text is chosen only for more than one item; zero and one both use the
            // singular text.
            if (items.size() > 1) {
                txtHeader.setText(getActivity().getString(R.string.dialog_message_received_freebies_pl));
            } else {
                txtHeader.setText(getActivity().getString(R.string.dialog_message_received_freebies));
            }
        } else {
            btnSubmit.setText(getActivity().getString(R.string.dialog_button_send));
            if (items.size() > 1) {
                txtHeader.setText(getActivity().getString(R.string.dialog_message_received_requests_pl));
            } else {
                txtHeader.setText(getActivity().getString(R.string.dialog_message_received_requests));
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        freebieRowItems.clear();

        // Takes items two at a time, and the inner hasNext check lets the last row hold a single
        // item.
        Iterator<FreebieItem> it = items.iterator();
        while (it.hasNext()) {
            FreebieRowItem rowItem = new FreebieRowItem();
            rowItem.addFreebieItem(it.next());
            if(it.hasNext()) {
                rowItem.addFreebieItem(it.next());
            }
            freebieRowItems.add(rowItem);
        }

        // A new adapter wraps the same freebieRowItems list each time, and setAdapter makes the
        // ListView redraw every row from it.
        freebiesAdapter = new FreebiesAdapter(getActivity(), freebieRowItems, inflater);
        lvFreebies.setAdapter(freebiesAdapter);
    }

    /**
     * Opens the Facebook helper's send dialog for the selected ids. On success it reports the
     * result to the API helper and deletes the answered requests. Cancel and error only show a
     * toast, so those requests remain. In every case the activity then switches back to the
     * submissions list.
     */
    private void sendFreebies(final List<Long> selectedFacebookIds) {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.getFacebookHelper().sendFreebies(
                selectedFacebookIds, getActivity(), new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A FacebookOperationCanceledException means the user closed the dialog;
                        // any other exception counts as a failure.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getActivity().getString(R.string.toast_cup_request_cancelled),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getActivity().getString(R.string.toast_cup_request_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A result with no request id is treated as a cancellation rather than
                            // a success.
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                StringBuilder sbResult = new StringBuilder(
                                        "fbconnect://success?request=" + requestId);
                                int index = 0;
                                String to;
                                do {
                                    to = values.getString("to[" + index + "]");
                                    if(!TextUtils.isEmpty(to)) {
                                        sbResult = sbResult.append("&to[" + index + "]=" + to);
                                        index++;
                                    }
                                } while (to != null);

                                // The API helper receives the whole rebuilt success string, not
                                // only the request id.
                                app.getAPIClientServiceHelper()
                                        .addFreebieTransfer(sbResult.toString(), getActivity());

                                // index counts the recipients appended above, so 2 or more selects
                                // the plural "cups sent" toast.
                                if(index > 1) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getString(R.string.toast_cups_sent),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getString(R.string.toast_cup_sent),
                                            Toast.LENGTH_SHORT).show();
                                }

                                // Only selected ids are deleted here; unselected ones were already
                                // deleted before the dialog opened.
                                app.getAPIClientServiceHelper()
                                        .deleteReceivedFreebieRequests(selectedFacebookIds, app);
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getActivity().getString(R.string.toast_cup_request_cancelled),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // switch to submissions fragment
                        ((Submissions)getActivity()).switchToSubmissionsList();
                    }
                });
    }

    /**
     * Holds at most two items for one list row. addFreebieItem fills the left cell first, then the
     * right, and returns false without storing a third item.
     */
    protected class FreebieRowItem {
        FreebieItem freebieItemLeft;
        FreebieItem freebieItemRight;
        public boolean addFreebieItem(FreebieItem freebieItem) {
            boolean added = true;
            if(freebieItemLeft == null) {
                freebieItemLeft = freebieItem;
            } else if(freebieItemRight == null) {
                freebieItemRight = freebieItem;
            } else {
                added = false;
            }
            return added;
        }
    }

    /**
     * Wraps one request or transfer with its Facebook id, name and a checked flag that starts
     * true. The row click listeners flip it with toggle().
     */
    protected class FreebieItem {
        Long facebookId;
        String name;
        boolean checked;

        FreebieItem(KaaveFaliAPIClient.APIFreebieFacebookRequest dataItem) {
            this.facebookId = dataItem.getId();
            this.name = dataItem.getName();
            this.checked = true;
        }

        public void toggle() {
            this.checked = !this.checked;
        }
    }

    /**
     * Downloads one profile picture off the main thread and shows it only if the target ImageView
     * still expects that URL.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        String url;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap icon = null;
            // Kept for onPostExecute so the result can be compared with the view's current tag.
            url = urls[0];
            HttpGet httpRequest = null;
            HttpClient httpclient = null;
            try {
                httpRequest = new HttpGet(URI.create(urls[0]));
                httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpRequest);
                HttpEntity entity = response.getEntity();
                // Buffers the whole response body in memory before decoding; decodeStream returns
                // null for data it cannot decode, and that null is later set on the view.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                icon = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                httpRequest.abort();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                if (httpRequest != null) {
                    httpRequest.abort();
                }
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the ListView recycled this ImageView for another user while the download ran, its
            // tag now holds a different URL and this late result is discarded.
            if (url != null && url.equals(bmImage.getTag())) {
                bmImage.setImageBitmap(result);
            }
        }
    }

    /**
     * Binds one FreebieRowItem to each list row, using the row's left and right cells for the two
     * items.
     */
    public class FreebiesAdapter extends ArrayAdapter<FreebieRowItem> {

        private final List<FreebieRowItem> items;
        private final LayoutInflater inflater;

        public FreebiesAdapter(Context context, List<FreebieRowItem> items, LayoutInflater inflater) {
            super(context, R.layout.row_freebie, items);
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views keep their previous listeners, images and tags. Every field is
            // therefore reset below, except the image, which is reloaded only when the user changes.
            View rowView = convertView;
            // Inflated without a parent because the ListView attaches the returned view itself.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_freebie, null);
            }

            final FreebieRowItem freebieRowItem = items.get(position);

            // populate left freebie item
            final View leftItem = rowView.findViewById(R.id.leftFreebieItem);
            // When the cell is present, the name shown below is cut to fit: a name longer than 20
            // characters becomes its first 17 plus "...". For example, a 25-character name is
            // shown as 20 characters.
            if(freebieRowItem.freebieItemLeft instanceof FreebieItem) {
                leftItem.setVisibility(View.VISIBLE);
                final ImageView userImage1 = (ImageView) rowView.findViewById(R.id.userImage1);
                final TextView userName1 = (TextView) rowView.findViewById(R.id.userName1);
                final ImageView userCheck1 = (ImageView) rowView.findViewById(R.id.userCheck1);

                // The listener is replaced on every bind and captures this position's row item, so
                // a recycled view never toggles the user it showed before.
                leftItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        freebieRowItem.freebieItemLeft.toggle();
                        if (freebieRowItem.freebieItemLeft.checked) {
                            userCheck1.setImageResource(R.drawable.teller_check_on);
                        } else {
                            userCheck1.setImageResource(R.drawable.teller_check_off);
                        }
                    }
                });

                // download and display user image only once per user
                String imageUrl1 = "https://graph.facebook.com/"
                        + freebieRowItem.freebieItemLeft.facebookId
                        + "/picture?type=square";
                // The tag records which URL this view shows. A recycled view showing another user
                // is cleared and reloaded, while the same user keeps its picture without a new
                // download.
                if (!imageUrl1.equals(userImage1.getTag())) {
                    userImage1.setImageDrawable(null);
                    new DownloadImageTask(userImage1).execute(imageUrl1);
                    userImage1.setTag(imageUrl1);
                }

                // limit username length
                userName1.setText((freebieRowItem.freebieItemLeft.name.length() > 20) ?
                        freebieRowItem.freebieItemLeft.name.substring(0, 17) + "..."
                        : freebieRowItem.freebieItemLeft.name);

                // The icon is set from the stored flag on every bind, because a recycled view may
                // still show the previous item's state.
                if (freebieRowItem.freebieItemLeft.checked) {
                    userCheck1.setImageResource(R.drawable.teller_check_on);
                } else {
                    userCheck1.setImageResource(R.drawable.teller_check_off);
                }
            } else {
                // GONE rather than INVISIBLE, so a missing cell takes up no space.
                leftItem.setVisibility(View.GONE);
            }

            // populate right freebie item
            final View rightItem = rowView.findViewById(R.id.rightFreebieItem);
            // Rows from updateViews lack a right item only when the total count is odd, and then
            // only in the last row.
            if(freebieRowItem.freebieItemRight instanceof FreebieItem) {
                rightItem.setVisibility(View.VISIBLE);
                final ImageView userImage2 = (ImageView) rowView.findViewById(R.id.userImage2);
                final TextView userName2 = (TextView) rowView.findViewById(R.id.userName2);
                final ImageView userCheck2 = (ImageView) rowView.findViewById(R.id.userCheck2);

                rightItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        freebieRowItem.freebieItemRight.toggle();
                        if (freebieRowItem.freebieItemRight.checked) {
                            userCheck2.setImageResource(R.drawable.teller_check_on);
                        } else {
                            userCheck2.setImageResource(R.drawable.teller_check_off);
                        }
                    }
                });

                // download and display user image only once per user
                String imageUrl2 = "https://graph.facebook.com/"
                        + freebieRowItem.freebieItemRight.facebookId
                        + "/picture?type=square";
                // Uses the same tag check as the left cell, but on the right cell's own ImageView
                // and tag.
                if (!imageUrl2.equals(userImage2.getTag())) {
                    userImage2.setImageDrawable(null);
                    new DownloadImageTask(userImage2).execute(imageUrl2);
                    userImage2.setTag(imageUrl2);
                }

                // limit username length
                userName2.setText((freebieRowItem.freebieItemRight.name.length() > 20) ?
                        freebieRowItem.freebieItemRight.name.substring(0, 17) + "..."
                        : freebieRowItem.freebieItemRight.name);

                if (freebieRowItem.freebieItemRight.checked) {
                    userCheck2.setImageResource(R.drawable.teller_check_on);
                } else {
                    userCheck2.setImageResource(R.drawable.teller_check_off);
                }
            } else {
                // Hides the right cell explicitly because a recycled row may have shown two users
                // before.
                rightItem.setVisibility(View.GONE);
            }
            return rowView;
        }
    }
}
