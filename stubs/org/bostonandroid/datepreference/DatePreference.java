/* Stand-in for DatePreference (org.bostonandroid.datepreference, not served here): a DialogPreference
   whose dialog is a DatePicker made in code. It keeps the date as a "yyyy.MM.dd" string in its
   SharedPreferences key; on OK it stores the picked date and then runs the date-set callback. */
package org.bostonandroid.datepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePreference extends DialogPreference {

    private static final String PATTERN = "yyyy.MM.dd";

    private DatePicker datePicker;
    private Handler.Callback dateSetCallback;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* The stored date of key, or today when none (or an unreadable one) is stored. */
    public static Calendar getDateFor(SharedPreferences preferences, String key) {
        Calendar calendar = Calendar.getInstance();
        String value = preferences.getString(key, null);
        if (value != null) {
            try {
                calendar.setTime(new SimpleDateFormat(PATTERN, Locale.US).parse(value));
            } catch (ParseException ignored) {
            }
        }
        return calendar;
    }

    public void setDateSetCallback(Handler.Callback callback) {
        this.dateSetCallback = callback;
    }

    public void setDate(Calendar date) {
        persistString(new SimpleDateFormat(PATTERN, Locale.US).format(date.getTime()));
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        datePicker = new DatePicker(getContext());
        Calendar date = getDateFor(getSharedPreferences(), getKey());
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return datePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult || datePicker == null) return;
        datePicker.clearFocus();
        Calendar date = Calendar.getInstance();
        date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        String value = new SimpleDateFormat(PATTERN, Locale.US).format(date.getTime());
        if (callChangeListener(value)) {
            persistString(value);
            notifyChanged();
            if (dateSetCallback != null) {
                Message message = Message.obtain();
                message.obj = date;
                dateSetCallback.handleMessage(message);
            }
        }
    }
}
