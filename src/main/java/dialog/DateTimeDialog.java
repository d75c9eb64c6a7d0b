/*
 * Lets the user pick a year, month, day, hour and minute with five number pickers seeded from the
 * current time. The chosen moment goes to up to two caller-set buttons as epoch milliseconds. The
 * pickers' change listeners keep the mYear through mMinute fields current, and changing the year
 * or month recomputes how many days the day picker allows. Button texts and listeners are read
 * only in onCreate, so setLeftButton and setRightButton must be called before the dialog is first
 * shown. A button whose text was never set is hidden.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvilio.seller.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import view.NumberPicker;

public class DateTimeDialog extends Dialog {

	private Context context;
	/**
	 * Snapshot of the time at construction; onCreate seeds every picker from it.
	 */
	private Calendar mDate;
	/**
	 * Current selection; mMonth is 1-based (1 to 12), unlike Calendar.MONTH.
	 */
	private int mYear,mMonth,mDay,mHour,mMinute;
    private NumberPicker npYear;
    private NumberPicker npMonth;
    private NumberPicker npDay;
    private NumberPicker npHour;
    private NumberPicker npMinute;
    /**
     * Month numbers with 31 and 30 days, copied into the lists in the constructor so that
     * updateDayRange can test membership with contains; February is the only month in neither.
     */
    private int[] month31 = {1,3,5,7,8,10,12};
    private int[] month30 = {4,6,9,11};
    private List<Integer> monthlist31 = new ArrayList<Integer>();
    private List<Integer> monthlist30 = new ArrayList<Integer>();
    
	private String rightBtnText;
	private OnDateSetListener rightBtnListener;
	private String leftBtnText;
	private OnDateSetListener leftBtnListener;
	
	public DateTimeDialog(Context context) {
		super(context, R.style.myDateDialog);
		this.context = context;
		mDate = Calendar.getInstance();
		for(int i : month31) {
			monthlist31.add(i);
		}
		for(int i : month30) {
			monthlist30.add(i);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date_time);
		
		mYear = mDate.get(Calendar.YEAR);
        // Calendar.MONTH runs from 0 to 11, so one is added for display and subtracted again when
        // a Calendar is rebuilt on click.
        mMonth = mDate.get(Calendar.MONTH)+1 ;
        mDay = mDate.get(Calendar.DAY_OF_MONTH);
        mHour = mDate.get(Calendar.HOUR_OF_DAY);
        mMinute = mDate.get(Calendar.MINUTE);
        setTitle(mYear + "-" + mMonth + "-" + mDay);
        
        npYear = (NumberPicker) findViewById(R.id.np1);
        npMonth = (NumberPicker) findViewById(R.id.np2);
        npDay = (NumberPicker) findViewById(R.id.np3);
        npHour = (NumberPicker) findViewById(R.id.np4);
        npMinute = (NumberPicker) findViewById(R.id.np5);
        // Each picker's first child is cast to EditText and made unfocusable, so its value cannot
        // be typed in.
        EditText et = (EditText) npYear.getChildAt(0);
        et.setFocusable(false);
        et = (EditText) npMonth.getChildAt(0);
        et.setFocusable(false);
        et = (EditText) npDay.getChildAt(0);
        et.setFocusable(false);
        et = (EditText) npHour.getChildAt(0);
        et.setFocusable(false);
        et = (EditText) npMinute.getChildAt(0);
        et.setFocusable(false);
        
        // Years are limited to 2014 to 2049, which also bounds the inputs to the leap-year check
        // in updateDayRange.
        npYear.setMaxValue(2049);
        npYear.setMinValue(2014);
        npYear.setValue(mYear);
        npYear.setFormatter(formatter);
        npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mYear = newVal;
				setTitle(mYear + "-" + mMonth + "-" + mDay);
				// The year matters only for February, but the day range is recomputed on every
				// year change.
				updateDayRange();
			}
        });
        npMonth.unit = "月";
        npMonth.setMaxValue(12);
        npMonth.setMinValue(1);
        npMonth.setValue(mMonth);
        npMonth.setFormatter(formatter);
        npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMonth = newVal;
				setTitle(mYear + "-" + mMonth + "-" + mDay);
				updateDayRange();
			}
        });
        npDay.unit = "日";
        // The day picker starts at 31 whatever the current month; only a year or month change
        // narrows it through updateDayRange.
        npDay.setMaxValue(31);
        npDay.setMinValue(1);
        npDay.setValue(mDay);
        npDay.setFormatter(formatter);
        npDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mDay = newVal;
			}
        });
        npHour.setMaxValue(23);
        npHour.setMinValue(0);
        npHour.setValue(mHour);
        npHour.setFormatter(formatter);
        npHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mHour = newVal;
			}
        });
        npMinute.setMaxValue(59);
        npMinute.setMinValue(0);
        npMinute.setValue(mMinute);
        npMinute.setFormatter(formatter);
        npMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMinute = newVal;
			}
        });
        
        if (rightBtnText != null) {
			Button rightBtn = (Button) findViewById(R.id.dialog_back);
			rightBtn.setText(rightBtnText);
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rightBtnListener != null) {
						// Only the year through minute fields are overwritten, so seconds and
						// milliseconds come from the moment of the click.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, mYear);
						cal.set(Calendar.MONTH, mMonth - 1);
						cal.set(Calendar.DAY_OF_MONTH, mDay);
						cal.set(Calendar.HOUR_OF_DAY, mHour);
						cal.set(Calendar.MINUTE, mMinute);
						rightBtnListener.onDateSet(cal.getTimeInMillis());
					}
					// Dismisses even with no listener; the left button below reports the date but
					// leaves the dialog open.
					dismiss();
				}
			});
		} else {
			findViewById(R.id.dialog_back).setVisibility(View.GONE);
		}

		if (leftBtnText != null) {
			Button leftBtn = (Button) findViewById(R.id.dialog_confirm);
			leftBtn.setText(leftBtnText);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (leftBtnListener != null) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, mYear);
						cal.set(Calendar.MONTH, mMonth - 1);
						cal.set(Calendar.DAY_OF_MONTH, mDay);
						cal.set(Calendar.HOUR_OF_DAY, mHour);
						cal.set(Calendar.MINUTE, mMinute);
						leftBtnListener.onDateSet(cal.getTimeInMillis());
					}
				}
			});
		} else {
			findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
		}
	}

	/** 判断大小月及是否闰年,用来确定"日"的最大值 */
	private void updateDayRange() {
		// A month found in neither list is February: for example, mMonth 4 sets a maximum of 30,
		// while mMonth 2 goes to the leap-year test, where 2016 gives 29 and 2015 gives 28.
		if(monthlist31.contains(mMonth)){
			npDay.setMaxValue(31);
			npDay.setMinValue(1);
		}
		else if(monthlist30.contains(mMonth)){
			npDay.setMaxValue(30);
			npDay.setMinValue(1);
		}
		else {
			if(mYear%4==0&&mYear%100!=0 || mYear%400==0){
				npDay.setMaxValue(29);
				npDay.setMinValue(1);
			}
			else{
				npDay.setMaxValue(28);
				npDay.setMinValue(1);
			}
		}
		mDay = npDay.getValue(); // 最大值变小时选择器已截短日
	}

	public void setRightButton(String text, OnDateSetListener listener) {
		rightBtnText = text;
		rightBtnListener = listener;
	}

	/**
	 * Resource-id variant that resolves the string through the context given to the constructor.
	 */
	public void setRightButton(int strId, OnDateSetListener listener) {
		setRightButton(context.getResources().getString(strId), listener);
	}

	public void setLeftButton(String text, OnDateSetListener listener) {
		leftBtnText = text;
		leftBtnListener = listener;
	}

	public void setLeftButton(int strId, OnDateSetListener listener) {
		setLeftButton(context.getResources().getString(strId), listener);
	}
	
	/**
	 * Pads single-digit values with a leading zero: 7 shows as 07, and 12 stays 12.
	 */
	private NumberPicker.Formatter formatter = new NumberPicker.Formatter(){

		@Override
		public String format(int value) {
			String tv = null;
			if(value<10){
				tv = "0" + value;
			}else {
				tv = String.valueOf(value);
			}
			return tv;
		}
	};
	
	/**
	 * Receives the picked moment as epoch milliseconds, built from the selected fields in the
	 * default time zone.
	 */
	public interface OnDateSetListener {
		void onDateSet(long time);
	}

}
