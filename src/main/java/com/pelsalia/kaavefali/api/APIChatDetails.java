/*
 * Holds a chat record made of an id, a teller string, a question limit and a question count,
 * participant names, a list of APIChatItemDetails items, blocked and ended flags, a ping rate and
 * a rating. It parcels with Parcel's own typed calls rather than ParcelableUtils. Nested items go
 * through APIChatItemDetails.CREATOR, and the two flags are stored as ints.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.LinkedList;
import java.util.List;

public class APIChatDetails implements Parcelable {

    @Expose
    private String id = null;
    @Expose
    private String teller = null;
    @Expose
    private Integer questionLimit = null;
    @Expose
    private Integer questionCount = null;
    /**
     * Both lists start as empty LinkedLists because readFromParcel fills the supplied list objects
     * in place with readStringList and readTypedList instead of assigning new ones.
     */
    @Expose
    private List<String> activeParticipants = new LinkedList<>();
    @Expose
    private List<APIChatItemDetails> chatItems = new LinkedList<>();
    /**
     * blocked defaults to false while ended defaults to null. After a parcel round trip both flags
     * are non-null, because they are rebuilt from ints.
     */
    @Expose
    private Boolean blocked = false;
    @Expose
    private Boolean ended = null;
    @Expose
    private Integer pingRate = null;
    @Expose
    private Integer rating = null;

    public String getId() {
        return id;
    }

    public Integer getQuestionLimit() {
        return questionLimit;
    }

    public Integer getQuestionCount() {
        return questionCount;
    }

    public List<String> getActiveParticipants() {
        return activeParticipants;
    }

    public List<APIChatItemDetails> getChatItems() {
        return chatItems;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public Boolean getEnded() {
        return ended;
    }

    public Integer getPingRate() {
        return pingRate;
    }

    public Integer getRating() {
        return rating;
    }

    public APIChatDetails() {
    }

    public static final Parcelable.Creator<APIChatDetails> CREATOR = new Parcelable.Creator<APIChatDetails>() {
        public APIChatDetails createFromParcel(Parcel in) {
            return new APIChatDetails(in);
        }

        public APIChatDetails[] newArray(int size) {
            return new APIChatDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public APIChatDetails(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Reads in the exact order writeToParcel writes. The flags come back through a > 0 test, so 1
     * becomes true and 0 becomes false. The Integer fields are read as plain ints and boxed, so
     * none of them is null after a round trip.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.teller = in.readString();
        this.questionLimit = in.readInt();
        this.questionCount = in.readInt();
        in.readStringList(this.activeParticipants);
        in.readTypedList(this.chatItems, APIChatItemDetails.CREATOR);
        this.blocked = in.readInt() > 0;
        this.ended = in.readInt() > 0;
        this.pingRate = in.readInt();
        this.rating = in.readInt();
    }

    /**
     * The flags are encoded as 1 or 0; for example, blocked true writes 1, which readFromParcel
     * turns back into true.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(teller);
        out.writeInt(questionLimit);
        out.writeInt(questionCount);
        // writeTypedList pairs with readTypedList and the item CREATOR. Each item writes its own
        // fields with no class name, so both sides must agree on the element type.
        out.writeStringList(activeParticipants);
        out.writeTypedList(chatItems);
        out.writeInt(blocked ? 1 : 0);
        out.writeInt(ended ? 1 : 0);
        out.writeInt(pingRate);
        out.writeInt(rating);
    }
}
