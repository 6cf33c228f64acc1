/*
 * Lets the user pick a day and mail the journal file for that day. The read-only date field shows
 * dateAndTime, which starts at the fragment's creation time. Tapping or focusing the field opens a
 * DatePickerDialog seeded from dateAndTime, and its result updates dateAndTime and redraws the
 * field. The send button derives the file name from the same date and mails it only if that file
 * exists, with a toast either way. startTimerLocation polls a GetLocation once per second until it
 * reports a non-zero latitude.
 */
package com.jalnoMex.ui.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;

import java.io.File;
import java.util.Calendar;

public class SendJournal extends Fragment implements View.OnClickListener {

    private TextView currentDateTime;
    private Calendar dateAndTime = Calendar.getInstance();

    private Button reqButton;
    private CheckBox chkbxOnlyGPS;
    private static long startDate;

    /**
     * Each call runs one 1000 ms timer with a single tick interval. onFinish either calls this
     * method again, which starts a fresh timer, or stops updates once a latitude other than 0 is
     * read, so polling repeats every second until then.
     */
    private void startTimerLocation(final GetLocation gl) {
        if (!gl.isLocastionUpdating())
            gl.startLocation();
        CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (gl.getCurentLatitude() == 0) {
                    startTimerLocation(gl);
                } else {
                    gl.stopLocation();
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_send_lournal, null);

        currentDateTime = view.findViewById(R.id.selection_date_edittext);
        reqButton = view.findViewById(R.id.buttonSendJrnl);
        reqButton.setOnClickListener(this);


        dateAndTime.set(Calendar.MONTH, dateAndTime.get(Calendar.MONTH));
        // Stores the current moment in epoch milliseconds in a static field, which is shared by
        // every instance of this fragment.
        startDate = dateAndTime.getTime().getTime();

        setInitialDateTime();

        // With no key listener the text cannot be edited by typing, so the picker is the only way
        // to change the date.
        currentDateTime.setKeyListener(null);


        // A tap that first moves focus onto the field may not produce a click, so gaining focus
        // opens the picker too.
        currentDateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setDate(v);
                }
            }
        });

        currentDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDate(v);
            }
        });


        return view;
    }

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            // DatePicker reports months zero-based, like Calendar.MONTH, so the value is stored
            // unchanged.
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DATE, dayOfMonth);
            setInitialDateTime();
        }
    };

    private DatePickerDialog createDatePickerDialog() {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.DatePickerDialogTheme, dateSetListener,
                dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DATE)) {



        };
        return dialog;
    }

    // выводим выбранную дату в поле
    private void setInitialDateTime() {

        currentDateTime.setText(DateUtils.formatDateTime(getContext(),
                dateAndTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
        ));
    }

    public void setDate(View v) {
        createDatePickerDialog().show();
    }


    private String getFormattedStringDate() {
        // Builds dd.MM.yyyy by hand. A day or month below 10 gets a leading zero, and the month
        // gets 1 added because Calendar.MONTH counts from 0, so day 5 with MONTH 2 gives "05.03."
        // followed by the year.
        return (dateAndTime.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + dateAndTime.get(Calendar.DAY_OF_MONTH) : dateAndTime.get(Calendar.DAY_OF_MONTH)) + "."
                + (dateAndTime.get(Calendar.MONTH) + 1 < 10 ? "0" + (dateAndTime.get(Calendar.MONTH) + 1) : (dateAndTime.get(Calendar.MONTH) + 1)) + "."
                + (dateAndTime.get(Calendar.YEAR));
    }


// --------------------------------------- END DATE SELECTION ----------------------------------------------


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonSendJrnl: {
                // The path is the journal directory plus the selected date with a .txt suffix, so
                // only a journal saved under that exact date string is found.
                File file=new File(AppUtils.getJournalDirectory(getContext()) + "/" + getFormattedStringDate()+ ".txt");
                if (file.exists()) {
                    AppUtils.sendMailWithJournal(getContext(),getFormattedStringDate());
                    Toast.makeText(getContext(), "Журнал отправлен", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Журнал не найден", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
    }

}
