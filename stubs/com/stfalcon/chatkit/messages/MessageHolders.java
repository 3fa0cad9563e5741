/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): the holder configuration of a
   MessagesListAdapter. It keeps which ViewHolder class and layout draw incoming text, outgoing text,
   date headers and each registered custom content type, picks the view type of a message (custom
   types first, through their ContentChecker) and creates the holders by reflection from (View). */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 0;
    static final int VIEW_TYPE_INCOMING_TEXT = 1;
    static final int VIEW_TYPE_OUTCOMING_TEXT = 2;
    private static final int VIEW_TYPE_CUSTOM_BASE = 100;

    private Class<? extends RecyclerView.ViewHolder> dateHeaderHolder = DefaultDateHeaderViewHolder.class;
    private int dateHeaderLayout;
    private Class<? extends RecyclerView.ViewHolder> incomingTextHolder = IncomingTextMessageViewHolder.class;
    private int incomingTextLayout;
    private Class<? extends RecyclerView.ViewHolder> outcomingTextHolder = OutcomingTextMessageViewHolder.class;
    private int outcomingTextLayout;
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class ContentTypeConfig {
        final byte type;
        final Class<? extends RecyclerView.ViewHolder> holder;
        final int incomingLayout;
        final int outcomingLayout;
        final ContentChecker checker;

        ContentTypeConfig(byte type, Class<? extends RecyclerView.ViewHolder> holder, int incomingLayout,
                          int outcomingLayout, ContentChecker checker) {
            this.type = type;
            this.holder = holder;
            this.incomingLayout = incomingLayout;
            this.outcomingLayout = outcomingLayout;
            this.checker = checker;
        }
    }

    public MessageHolders setIncomingTextConfig(Class<? extends RecyclerView.ViewHolder> holder, int layout) {
        this.incomingTextHolder = holder;
        this.incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends RecyclerView.ViewHolder> holder, int layout) {
        this.outcomingTextHolder = holder;
        this.outcomingTextLayout = layout;
        return this;
    }

    public MessageHolders setDateHeaderConfig(Class<? extends RecyclerView.ViewHolder> holder, int layout) {
        this.dateHeaderHolder = holder;
        this.dateHeaderLayout = layout;
        return this;
    }

    public <TYPE extends IMessage> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder<TYPE>> holder, int incomingLayout, int outcomingLayout,
            ContentChecker checker) {
        contentTypes.add(new ContentTypeConfig(type, holder, incomingLayout, outcomingLayout, checker));
        return this;
    }

    /* View type of an item of the list: a Date is a header, a message is a custom type when a checker
       claims it, else incoming or outgoing text. */
    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) return VIEW_TYPE_DATE_HEADER;
        IMessage message = (IMessage) item;
        boolean outcoming = message.getUser() != null && senderId != null
                && senderId.equals(message.getUser().getId());
        for (int i = 0; i < contentTypes.size(); i++) {
            ContentTypeConfig config = contentTypes.get(i);
            if (config.checker != null && config.checker.hasContentFor(message, config.type)) {
                return VIEW_TYPE_CUSTOM_BASE + i * 2 + (outcoming ? 1 : 0);
            }
        }
        return outcoming ? VIEW_TYPE_OUTCOMING_TEXT : VIEW_TYPE_INCOMING_TEXT;
    }

    RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        Class<? extends RecyclerView.ViewHolder> holder;
        int layout;
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            holder = dateHeaderHolder;
            layout = dateHeaderLayout;
        } else if (viewType == VIEW_TYPE_INCOMING_TEXT) {
            holder = incomingTextHolder;
            layout = incomingTextLayout;
        } else if (viewType == VIEW_TYPE_OUTCOMING_TEXT) {
            holder = outcomingTextHolder;
            layout = outcomingTextLayout;
        } else {
            int index = viewType - VIEW_TYPE_CUSTOM_BASE;
            ContentTypeConfig config = contentTypes.get(index / 2);
            holder = config.holder;
            layout = (index % 2 == 1) ? config.outcomingLayout : config.incomingLayout;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        RecyclerView.ViewHolder viewHolder;
        try {
            viewHolder = holder.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create holder " + holder.getName(), e);
        }
        if (viewHolder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder<?>) viewHolder).imageLoader = imageLoader;
        }
        return viewHolder;
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, Object item, DateFormatter.Formatter dateHeadersFormatter) {
        if (holder instanceof DefaultDateHeaderViewHolder) {
            DefaultDateHeaderViewHolder header = (DefaultDateHeaderViewHolder) holder;
            header.dateHeadersFormatter = dateHeadersFormatter;
            header.onBind((Date) item);
        } else if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder<IMessage>) holder).onBind((IMessage) item);
        }
    }

    /* Views of the app's layouts are looked up by resource name, as the layouts name them. */
    static View findByName(View root, String name) {
        Context context = root.getContext();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(MESSAGE message);
    }

    /* Text bubble: fills the views named messageText, messageTime and messageUserAvatar when present. */
    public static class BaseTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;
        protected TextView time;
        protected ImageView userAvatar;

        public BaseTextMessageViewHolder(View itemView) {
            super(itemView);
            View v = findByName(itemView, "messageText");
            text = v instanceof TextView ? (TextView) v : null;
            v = findByName(itemView, "messageTime");
            time = v instanceof TextView ? (TextView) v : null;
            v = findByName(itemView, "messageUserAvatar");
            userAvatar = v instanceof ImageView ? (ImageView) v : null;
        }

        @Override
        public void onBind(MESSAGE message) {
            if (text != null) text.setText(message.getText());
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            if (userAvatar != null && imageLoader != null && message.getUser() != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar());
            }
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseTextMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseTextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /* Day header: writes the formatted date into the view named messageText (or the item itself when
       it is a TextView). */
    public static class DefaultDateHeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView text;
        protected DateFormatter.Formatter dateHeadersFormatter;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            View v = findByName(itemView, "messageText");
            if (v instanceof TextView) {
                text = (TextView) v;
            } else if (itemView instanceof TextView) {
                text = (TextView) itemView;
            }
        }

        public void onBind(Date date) {
            if (text == null) return;
            String formatted = dateHeadersFormatter != null ? dateHeadersFormatter.format(date) : null;
            if (formatted == null) {
                formatted = DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
            }
            text.setText(formatted);
        }
    }
}
