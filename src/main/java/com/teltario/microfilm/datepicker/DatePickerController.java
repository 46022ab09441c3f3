package com.teltario.microfilm.datepicker;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;

/**
 * A controller handling the communication between the views of the {@link DatePickerDialog}.
 */
public interface DatePickerController {
    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener onDateChangedListener);

    MonthAdapter.CalendarDay getSelectedDay();

    /**
     * Together with getMaxYear, this gives the year range the picker views offer.
     */
    int getMinYear();

    int getMaxYear();

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void tryVibrate();

    int getFirstDayOfWeek();
}
