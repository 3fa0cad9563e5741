/* Stand-in for betterpickers (com.codetroopers.betterpickers, not served here): an androidx
   DialogFragment showing the platform DatePickerDialog with the preselected date, first day of week,
   date range and button texts given; the date set is handed to OnDateSetListener (month 0-based). */
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class CalendarDatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener onDateSetListener;
    private int year;
    private int month;
    private int day;
    private int firstDayOfWeek;
    private MonthAdapter.CalendarDay minDate;
    private MonthAdapter.CalendarDay maxDate;
    private String doneText;
    private String cancelText;
    private int themeResId;

    public CalendarDatePickerDialogFragment() {
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        firstDayOfWeek = today.getFirstDayOfWeek();
    }

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        this.onDateSetListener = listener;
        return this;
    }

    public CalendarDatePickerDialogFragment setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        return this;
    }

    /* Also moves an open picker to the date. */
    public CalendarDatePickerDialogFragment setPreselectedDate(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        if (getDialog() instanceof DatePickerDialog) {
            ((DatePickerDialog) getDialog()).updateDate(year, monthOfYear, dayOfMonth);
        }
        return this;
    }

    public CalendarDatePickerDialogFragment setDateRange(MonthAdapter.CalendarDay startDate, MonthAdapter.CalendarDay endDate) {
        this.minDate = startDate;
        this.maxDate = endDate;
        return this;
    }

    public CalendarDatePickerDialogFragment setDoneText(String doneText) {
        this.doneText = doneText;
        return this;
    }

    public CalendarDatePickerDialogFragment setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public CalendarDatePickerDialogFragment setThemeLight() {
        this.themeResId = android.R.style.Theme_DeviceDefault_Light_Dialog;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), themeResId,
                (view, y, m, d) -> {
                    year = y;
                    month = m;
                    day = d;
                    if (onDateSetListener != null) {
                        onDateSetListener.onDateSet(CalendarDatePickerDialogFragment.this, y, m, d);
                    }
                }, year, month, day);
        dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        if (minDate != null) dialog.getDatePicker().setMinDate(minDate.getDateInMillis());
        if (maxDate != null) dialog.getDatePicker().setMaxDate(maxDate.getDateInMillis());
        if (doneText != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        if (cancelText != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        return dialog;
    }
}
