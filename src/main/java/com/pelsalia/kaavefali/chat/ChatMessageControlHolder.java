/*
 * Renders the interactive control messages in the chat: a rating prompt, a category picker with up
 * to five options, a yes/no question and a three-tap wish forecast. onBind first hides every
 * control and the progress bar, then shows the one named by the message's control type, parsing
 * JSON from the message text with Gson where options are needed. Each click listener reads the
 * chatMessage stored by the last bind, passes the choice to its delegate, hides the control and
 * shows progress. For the wish forecast, a touch listener records coordinates that the click
 * listener then folds into a fingerprint.
 */
package com.pelsalia.kaavefali.chat;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.models.Reading;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChatMessageControlHolder extends MessageHolders.BaseMessageViewHolder<ChatMessage> {
    /**
     * Message from the most recent onBind. All listeners act on it, so they always target the
     * message this recycled view currently shows.
     */
    private ChatMessage chatMessage;
    /**
     * Sum of the truncated touch coordinates over the taps so far. It is reset to 0 on each bind
     * of an unfilled forecast.
     */
    private long wishForecastFingerprint;
    /**
     * Written by the touch listener on every touch event and read by the click listener, which
     * fires after the touch that ends the tap.
     */
    private float wishForecastLastTouchX;
    private float wishForecastLastTouchY;
    /**
     * Taps counted so far. Once it reaches WISH_FORECAST_MAX_TAP_COUNT, further clicks are
     * ignored.
     */
    private int wishForecastTapCount;
    /**
     * Taps needed before the forecast is sent. It also equals the number of check marks.
     */
    private static int WISH_FORECAST_MAX_TAP_COUNT = 3;

    private LinearLayout ratingControlContainer;
    private LinearLayout ratingButtonsContainer;
    private LinearLayout ratingPositiveContainer;
    private LinearLayout ratingNegativeContainer;
    private LinearLayout ratingResultContainer;
    private ImageView ratingResultImage;
    private TextView ratingMessageText;

    private LinearLayout catSelectControlContainer;
    private TextView catOption01;
    private TextView catOption02;
    private TextView catOption03;
    private TextView catOption04;
    private TextView catOption05;

    private LinearLayout answerYesNoSelectControlContainer;
    private TextView answerYes;
    private TextView answerNo;

    private LinearLayout wishForecastControlContainer;
    private TextView wishForecastDescription;
    private SimpleDraweeView wishForecastImage;
    private ImageView wishForecastCheck01;
    private ImageView wishForecastCheck02;
    private ImageView wishForecastCheck03;

    private ProgressBar progress;

    /**
     * Looks up every control's views once. They all live in one layout, and onBind only toggles
     * their visibility.
     */
    public ChatMessageControlHolder(View itemView) {
        super(itemView);

        ratingControlContainer = (LinearLayout) itemView.findViewById(R.id.ratingControlContainer);
        ratingButtonsContainer = (LinearLayout) itemView.findViewById(R.id.ratingButtonsContainer);
        ratingPositiveContainer = (LinearLayout) itemView.findViewById(R.id.ratingPositiveContainer);
        ratingNegativeContainer = (LinearLayout) itemView.findViewById(R.id.ratingNegativeContainer);
        ratingResultContainer = (LinearLayout) itemView.findViewById(R.id.ratingResultContainer);
        ratingResultImage = (ImageView) itemView.findViewById(R.id.ratingResultImage);
        ratingMessageText = (TextView) itemView.findViewById(R.id.ratingMessageText);

        catSelectControlContainer = (LinearLayout) itemView.findViewById(R.id.catSelectControlContainer);
        catOption01 = (TextView) itemView.findViewById(R.id.catOption01);
        catOption02 = (TextView) itemView.findViewById(R.id.catOption02);
        catOption03 = (TextView) itemView.findViewById(R.id.catOption03);
        catOption04 = (TextView) itemView.findViewById(R.id.catOption04);
        catOption05 = (TextView) itemView.findViewById(R.id.catOption05);

        answerYesNoSelectControlContainer = (LinearLayout) itemView.findViewById(R.id.answerYesNoSelectControlContainer);
        answerYes = (TextView) itemView.findViewById(R.id.answerYes);
        answerNo = (TextView) itemView.findViewById(R.id.answerNo);

        wishForecastControlContainer = (LinearLayout) itemView.findViewById(R.id.wishForecastControlContainer);
        wishForecastDescription = (TextView) itemView.findViewById(R.id.wishForecastDescription);
        wishForecastImage = (SimpleDraweeView) itemView.findViewById(R.id.wishForecastImage);
        wishForecastCheck01 = (ImageView) itemView.findViewById(R.id.wishForecastCheck01);
        wishForecastCheck02 = (ImageView) itemView.findViewById(R.id.wishForecastCheck02);
        wishForecastCheck03 = (ImageView) itemView.findViewById(R.id.wishForecastCheck03);

        progress = (ProgressBar) itemView.findViewById(R.id.progress);
    }

    @Override
    public void onBind(ChatMessage message) {
        this.chatMessage = message;

        Context context = KaaveFaliApplication.getAppContextWrapper();

        // Holders are recycled, so every control and the spinner are hidden first. Otherwise a
        // control shown for an earlier message would stay visible.
        this.ratingControlContainer.setVisibility(View.GONE);

        this.catSelectControlContainer.setVisibility(View.GONE);

        this.answerYesNoSelectControlContainer.setVisibility(View.GONE);

        this.wishForecastControlContainer.setVisibility(View.GONE);

        this.progress.setVisibility(View.GONE);

        if("RATING".equals(this.chatMessage.getControlType())){
            this.ratingControlContainer.setVisibility(View.VISIBLE);
            this.ratingButtonsContainer.setVisibility(View.GONE);
            this.ratingResultContainer.setVisibility(View.GONE);

            // The rating state comes from the delegate, not from the message. A rebind after
            // rateChat therefore shows the result instead of the buttons.
            switch(this.chatMessage.getDelegate().getChatRating()) {
                case NOTRATED:
                    // The prompt string is chosen by entertainment type, either COFFEE or COUNSEL.
                    switch(this.chatMessage.getDelegate().getEntertainmentType()){
                        case COFFEE:
                            this.ratingMessageText.setText(context.getString(2131820701));
                            break;
                        case COUNSEL:
                            this.ratingMessageText.setText(context.getString(2131820691));
                            break;
                    }
                    this.ratingButtonsContainer.setVisibility(View.VISIBLE);
                    // The tags carry the rating each button stands for, so a single ratingListener
                    // serves both buttons.
                    this.ratingPositiveContainer.setTag(Reading.Rating.POSITIVE);
                    this.ratingPositiveContainer.setOnClickListener(ratingListener);
                    this.ratingNegativeContainer.setTag(Reading.Rating.NEGATIVE);
                    this.ratingNegativeContainer.setOnClickListener(ratingListener);
                    break;
                case POSITIVE:
                    switch(this.chatMessage.getDelegate().getEntertainmentType()){
                        case COFFEE:
                            this.ratingMessageText.setText(context.getString(2131820700));
                            break;
                        case COUNSEL:
                            this.ratingMessageText.setText(context.getString(2131820690));
                            break;
                    }
                    this.ratingResultContainer.setVisibility(View.VISIBLE);
                    // POSITIVE and NEGATIVE show a result image instead of buttons, each with its
                    // own drawable.
                    this.ratingResultImage.setImageResource(2131231307);
                    break;
                case NEGATIVE:
                    switch(this.chatMessage.getDelegate().getEntertainmentType()){
                        case COFFEE:
                            this.ratingMessageText.setText(context.getString(2131820698));
                            break;
                        case COUNSEL:
                            this.ratingMessageText.setText(context.getString(2131820688));
                            break;
                    }
                    this.ratingResultContainer.setVisibility(View.VISIBLE);
                    this.ratingResultImage.setImageResource(2131231306);
                    break;
                // SKIPPED shows only text, the same for every entertainment type, with neither
                // buttons nor a result image.
                case SKIPPED:
                    this.ratingMessageText.setText(context.getString(2131820699));
                    break;
            }
        }
        else if("CAT_SELECT".equals(this.chatMessage.getControlType())) {
            this.catSelectControlContainer.setVisibility(View.VISIBLE);

            // Fixed order of the five option views; categories fill them starting from the first.
            List<TextView> options = new LinkedList<TextView>()
            {
                {
                    add(catOption01);
                    add(catOption02);
                    add(catOption03);
                    add(catOption04);
                    add(catOption05);
                }
            };

            Gson gson = new Gson();
            // Expects the text to be JSON with a categories object that maps each category code to
            // its label, such as {"categories":{"c1":"Label one","c2":"Label two"}}.
            CatSelectionControlMessage catSelectMsg = gson.fromJson(this.chatMessage.getText(), CatSelectionControlMessage.class);

            int cc = 0;
            // Each category fills the next option in the map's iteration order, using the label as
            // the text and the code as the tag read by catSelectionListener. With two categories,
            // cc ends at 2.
            for (String catCode : catSelectMsg.getCategories().keySet()) {
                options.get(cc).setVisibility(View.VISIBLE);
                options.get(cc).setText(catSelectMsg.getCategories().get(catCode));
                options.get(cc).setTag(catCode);
                options.get(cc).setOnClickListener(catSelectionListener);

                cc++;
            }

            // Options after the last category are hidden; with two categories, options 3 to 5
            // become GONE.
            for(int i = cc; i < options.size(); i++){
                options.get(i).setVisibility(View.GONE);
            }
        }
        else if("QUESTION".equals(this.chatMessage.getControlType())) {
            Gson gson = new Gson();
            // Expects JSON with a type field. Only YESNO shows a control; any other type leaves
            // every control hidden.
            AnswerSelectionControlMessage questionMsg = gson.fromJson(this.chatMessage.getText(), AnswerSelectionControlMessage.class);

            if("YESNO".equals(questionMsg.getType())){
                this.answerYesNoSelectControlContainer.setVisibility(View.VISIBLE);

                this.answerYes.setText(2131820819);
                // Yes sends answer code 0 and No sends answer code 1 to selectAnswer.
                this.answerYes.setTag(Integer.valueOf(0));
                this.answerYes.setOnClickListener(answerSelectionListener);

                this.answerNo.setText(2131820807);
                this.answerNo.setTag(Integer.valueOf(1));
                this.answerNo.setOnClickListener(answerSelectionListener);
            }
        }
        else if("WISH_FORECAST".equals(this.chatMessage.getControlType())) {
            this.wishForecastControlContainer.setVisibility(View.VISIBLE);

            Gson gson = new Gson();
            // Expects JSON with an optional imageUrl and a filled flag.
            WishForecastControlMessage wishForecastMsg = gson.fromJson(this.chatMessage.getText(), WishForecastControlMessage.class);

            if(wishForecastMsg.getImageUrl() != null){
                this.wishForecastImage.setImageURI(Uri.parse(wishForecastMsg.getImageUrl()));
            }

            // A forecast that is already filled shows all three checks and accepts no more taps.
            if(wishForecastMsg.getFilled()){
                this.wishForecastDescription.setText(2131820704);

                this.wishForecastCheck01.setVisibility(View.VISIBLE);
                this.wishForecastCheck02.setVisibility(View.VISIBLE);
                this.wishForecastCheck03.setVisibility(View.VISIBLE);

                // Setting the count to the maximum makes the click listener return at once, even
                // if a listener from an earlier bind of this recycled view is still attached.
                this.wishForecastTapCount = WISH_FORECAST_MAX_TAP_COUNT;
            }
            else{
                this.wishForecastDescription.setText(2131820703);

                this.wishForecastCheck01.setVisibility(View.GONE);
                this.wishForecastCheck02.setVisibility(View.GONE);
                this.wishForecastCheck03.setVisibility(View.GONE);

                // A fresh forecast starts from zero taps and a zero fingerprint, so sums from an
                // earlier message do not carry over into this one.
                this.wishForecastTapCount = 0;
                this.wishForecastFingerprint = 0;

                this.wishForecastImage.setOnClickListener(wishForecastClickListener);
                // The touch listener records where each tap lands, and the click listener then
                // uses those coordinates.
                this.wishForecastImage.setOnTouchListener(wishForecastTouchListener);
            }
        }
    }

    /**
     * Sends the rating stored in the tapped button's tag, then hides the buttons and shows
     * progress. The view changes again only when onBind next runs.
     */
    private View.OnClickListener ratingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Reading.Rating rating = (Reading.Rating)view.getTag();
            chatMessage.getDelegate().rateChat(rating);
            ratingButtonsContainer.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sends the category code held in the tapped option's tag and replaces the picker with the
     * spinner.
     */
    private View.OnClickListener catSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String catCode = (String) view.getTag();
            chatMessage.getDelegate().selectCategory(catCode);
            catSelectControlContainer.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sends 0 or 1 from the tapped button's tag and replaces the yes/no control with the spinner.
     */
    private View.OnClickListener answerSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer answerCode = (Integer) view.getTag();
            chatMessage.getDelegate().selectAnswer(answerCode);
            answerYesNoSelectControlContainer.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Returns false so the event is not consumed and the view still raises its click. The last
     * coordinates stored are those of the touch that ends the tap.
     */
    private View.OnTouchListener wishForecastTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            wishForecastLastTouchX = event.getX();
            wishForecastLastTouchY = event.getY();
            return false;
        }
    };

    private View.OnClickListener wishForecastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored once the count is reached, so the delegate receives the forecast
            // once per bind.
            if(wishForecastTapCount >= WISH_FORECAST_MAX_TAP_COUNT){
                return;
            }

            wishForecastTapCount++;

            // Each tap adds its truncated x and y. Taps at (10.7, 20.2), (30.0, 5.9) and (1.5,
            // 2.5) give 30, then 65, then 68, and 68 is sent after the third tap.
            wishForecastFingerprint += (long)wishForecastLastTouchX + (long)wishForecastLastTouchY;

            // This is always true after the increment, so the first check shows from the first tap
            // on.
            if(wishForecastTapCount >= 1){
                wishForecastCheck01.setVisibility(View.VISIBLE);
            }
            // The check marks follow the count: one tap shows one check, and two taps show two.
            if(wishForecastTapCount >= 2){
                wishForecastCheck02.setVisibility(View.VISIBLE);
            }
            else{
                wishForecastCheck02.setVisibility(View.GONE);
            }

            // The third tap shows the last check, sends the fingerprint and shows the spinner.
            if(wishForecastTapCount >= WISH_FORECAST_MAX_TAP_COUNT){
                wishForecastCheck03.setVisibility(View.VISIBLE);
                chatMessage.getDelegate().wishForecast(wishForecastFingerprint);
                progress.setVisibility(View.VISIBLE);
            }
            else{
                wishForecastCheck03.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Gson target for CAT_SELECT text; the field name matches the JSON key.
     */
    class CatSelectionControlMessage{
        private Map<String, String> categories;

        public Map<String, String> getCategories(){
            return this.categories;
        }
    }

    /**
     * Gson target for QUESTION text; only type is read.
     */
    class AnswerSelectionControlMessage{
        private String type;

        public String getType(){
            return this.type;
        }
    }

    /**
     * Gson target for WISH_FORECAST text. filled is a primitive, so a missing key leaves it false.
     */
    class WishForecastControlMessage{
        String imageUrl;
        boolean filled;

        public String getImageUrl(){
            return this.imageUrl;
        }

        public boolean getFilled(){
            return this.filled;
        }
    }
}
