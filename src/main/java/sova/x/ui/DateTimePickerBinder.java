/*
 * Ties a date label and a time label to one shared Calendar. Tapping either label opens a picker
 * dialog seeded from that Calendar, and an accepted choice is written back before both labels are
 * redrawn. A choice must fall between now plus minOffsetMillis and now plus maxOffsetMillis. A
 * rejected choice only shows a toast and leaves the Calendar unchanged. The date picker always
 * checks this window, while the time picker checks it only when useServerTime is set. setUnixTime
 * loads a value from outside, and getCalendar exposes the live Calendar.
 */
package sova.x.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.CalendarDatePickerDialog;
import com.fourmob.datetimepicker.time.RadialTimePickerDialog;
import com.vk.core.network.ServerTimeDiff;
import com.vk.core.util.AppContextHolder;

import java.util.Calendar;

import sova.x.R;
import sova.x.TimeUtils;

public final class DateTimePickerBinder
  {
    private Activity activity;
    /**
     * getCalendar returns this same object, so changes made through it reach the labels only after
     * a later pick or setUnixTime call.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView dateView;
    private final long maxOffsetMillis;
    private final long minOffsetMillis;
    private TextView timeView;
    private final String tooEarlyMessage;
    private final String tooLateMessage;
    private final boolean useServerTime;
    
    public DateTimePickerBinder(TextView dateView, final TextView timeView, Activity activity)
      {
        // The defaults allow from one second in the past to 31536000000 ms (365 days) ahead. They
        // use the device clock and show the same message for both bounds.
        this(dateView, timeView, activity, false, -1000L, 31536000000L, AppContextHolder.appContext.getString(R.string.invalid_date), AppContextHolder.appContext.getString(R.string.invalid_date));
      }
    
    public DateTimePickerBinder(TextView dateView, TextView timeView, Activity activity, boolean useServerTime, long minOffsetMillis, long maxOffsetMillis, String tooEarlyMessage, final String tooLateMessage)
      {
        this.dateView = dateView;
        this.timeView = timeView;
        this.activity = activity;
        this.useServerTime = useServerTime;
        this.minOffsetMillis = minOffsetMillis;
        this.maxOffsetMillis = maxOffsetMillis;
        this.tooEarlyMessage = tooEarlyMessage;
        this.tooLateMessage = tooLateMessage;
        this.timeView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public final void onClick(View view)
              {
                RadialTimePickerDialog picker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener()
                  {
                    @Override
                    public final void onTimeSet(int hour, int minute)
                      {
                        Calendar picked = Calendar.getInstance();
                        // Starts from the stored date so that only the hour and
                        // minute change before the check.
                        picked.setTime(DateTimePickerBinder.this.calendar.getTime());
                        picked.set(Calendar.HOUR_OF_DAY, hour);
                        picked.set(Calendar.MINUTE, minute);
                        if (useServerTime)
                          {
                            // Both bounds are offsets from now, so a negative minOffsetMillis such
                            // as -1000 admits moments up to one second in the past.
                            boolean tooOld = picked.getTimeInMillis() < getNowMillis() + DateTimePickerBinder.this.minOffsetMillis;
                            boolean tooNew = picked.getTimeInMillis() > getNowMillis() + DateTimePickerBinder.this.maxOffsetMillis;
                            if ((tooOld) || (tooNew))
                              {
                                Toast.makeText(DateTimePickerBinder.this.activity, tooOld ? DateTimePickerBinder.this.tooEarlyMessage : DateTimePickerBinder.this.tooLateMessage, Toast.LENGTH_SHORT).show();
                                return;
                              }
                          }
                        DateTimePickerBinder.this.calendar.set(Calendar.HOUR_OF_DAY, hour);
                        DateTimePickerBinder.this.calendar.set(Calendar.MINUTE, minute);
                        updateViews();
                      }
                  }, DateTimePickerBinder.this.calendar.get(Calendar.HOUR_OF_DAY), DateTimePickerBinder.this.calendar.get(Calendar.MINUTE), true);
                // The tags "timepicker" and "datepicker" are the names dismissPickers looks up.
                picker.show(DateTimePickerBinder.this.activity.getFragmentManager(), "timepicker");
                picker.setDoneText(DateTimePickerBinder.this.activity.getString(R.string.done));
              }
          });
        this.dateView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public final void onClick(View view)
              {
                CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener()
                  {
                    @Override
                    public final void onDateSet(int year, int monthOfYear, int dayOfMonth)
                      {
                        // Without server time, the candidate keeps the current moment's time of
                        // day rather than the stored one. Example with the defaults: picking today
                        // gives a moment a few milliseconds before now, above the now-minus-1000
                        // ms bound, so it is accepted. Picking yesterday is about 86400000 ms
                        // earlier, so it is rejected as too early.
                        Calendar picked = Calendar.getInstance();
                        if (useServerTime)
                          picked.setTimeInMillis(DateTimePickerBinder.this.calendar.getTimeInMillis());
                        picked.set(year, monthOfYear, dayOfMonth);
                        boolean tooOld = picked.getTimeInMillis() < getNowMillis() + DateTimePickerBinder.this.minOffsetMillis;
                        boolean tooNew = picked.getTimeInMillis() > getNowMillis() + DateTimePickerBinder.this.maxOffsetMillis;
                        if ((tooOld) || (tooNew))
                          {
                            Toast.makeText(DateTimePickerBinder.this.activity, tooOld ? DateTimePickerBinder.this.tooEarlyMessage : DateTimePickerBinder.this.tooLateMessage, Toast.LENGTH_SHORT).show();
                            return;
                          }
                        // Only the year, month and day are written back, so the stored hour and
                        // minute stay even when the check used the current time of day.
                        DateTimePickerBinder.this.calendar.set(year, monthOfYear, dayOfMonth);
                        updateViews();
                      }
                  }, DateTimePickerBinder.this.calendar.get(Calendar.YEAR), DateTimePickerBinder.this.calendar.get(Calendar.MONTH), DateTimePickerBinder.this.calendar.get(Calendar.DAY_OF_MONTH));
                calendarDatePickerDialog.show(DateTimePickerBinder.this.activity.getFragmentManager(), "datepicker");
                calendarDatePickerDialog.setDoneText(DateTimePickerBinder.this.activity.getString(R.string.done));
              }
          });
      }
    
    public final void dismissPickers()
      {
        // Dismisses at most one dialog per call: when the date picker is found, the method returns
        // without looking at the time picker.
        Fragment offendingFragment1 = activity.getFragmentManager().findFragmentByTag("datepicker");
        Fragment offendingFragment2 = activity.getFragmentManager().findFragmentByTag("timepicker");
        if (offendingFragment1 instanceof DialogFragment)
          {
            ((DialogFragment)offendingFragment1).dismiss();
            return;
          }
        if (offendingFragment2 instanceof DialogFragment)
          ((DialogFragment)offendingFragment2).dismiss();
      }
    
    public final Calendar getCalendar()
      {
        return this.calendar;
      }
    
    /**
     * Returns epoch milliseconds, which both bounds are added to. The value comes from
     * ServerTimeDiff.INSTANCE.getLocalTime() when useServerTime is set, and from the device clock
     * otherwise.
     */
    private long getNowMillis()
      {
        if (this.useServerTime)
          {
            return ServerTimeDiff.INSTANCE.getLocalTime();
          }
        return System.currentTimeMillis();
      }
    
    public final void setUnixTime(int i)
      {
        // Takes whole seconds since the epoch; multiplying by 1000L as a long avoids int overflow,
        // so 1500000000 s becomes 1500000000000 ms.
        this.calendar.setTimeInMillis(i * 1000L);
        updateViews();
      }
    
    private void updateViews()
      {
        // formatDate receives whole seconds. The time label shows the hour unpadded and the minute
        // as two digits, for example 9:05.
        int i = (int)(this.calendar.getTimeInMillis() / 1000L);
        this.dateView.setText(TimeUtils.formatDate(i));
        this.timeView.setText(String.format("%d:%02d", new Object[] { Integer.valueOf(this.calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(this.calendar.get(Calendar.MINUTE)) }));
      }
  }
