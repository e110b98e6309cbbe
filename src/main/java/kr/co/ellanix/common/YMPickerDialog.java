/*
 * Date picker dialog whose title shows only the chosen year and month, updated on every date
 * change. It also supplies a year-month formatter.
 */
package kr.co.ellanix.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;

public class YMPickerDialog extends DatePickerDialog {
    public YMPickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
        // Sets the title once at construction, because onDateChanged only runs on later changes.
        updateTitle(year, month);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        updateTitle(year, month);
    }

    // month is zero-based, as DatePicker delivers it
    private void updateTitle(int year, int month) {
        setTitle(year + "년 " + (month + 1) + "월");
    }

    public SimpleDateFormat getFormat(){
        // Builds a new formatter on each call, so no instance is shared between callers.
        return new SimpleDateFormat("yyyy-MM");
    }
}
