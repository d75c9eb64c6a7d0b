/*
 * Subclass of the platform NumberPicker that appends the public unit string to every displayed
 * value and passes its own type to value-change listeners. setFormatter wraps the given formatter,
 * or plain String.valueOf when it is null. The constructor installs that wrapper at once, so the
 * unit shows even if no formatter is ever set. unit is read on each format call, so changing it
 * affects values formatted later.
 */
package view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 数字选择器：由系统 NumberPicker 完成选择，显示的数值后面带单位 unit（如"月"）。
 * 第一个子 View 是显示当前值的 EditText。
 */
public class NumberPicker extends android.widget.NumberPicker {

    /** 显示在数值后面的单位 */
    public String unit = "";

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast selects this class's overload, which installs the unit-appending default; with
        // unit "月", value 6 is shown as 6月.
        setFormatter((Formatter) null);
        // 系统的输入过滤只放行数字，会去掉单位
        ((EditText) getChildAt(0)).setFilters(new InputFilter[0]);
    }

    public void setFormatter(final Formatter formatter) {
        super.setFormatter(new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return (formatter != null ? formatter.format(value) : String.valueOf(value)) + unit;
            }
        });
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Wraps the listener so callers receive this subclass rather than the platform
                // type. A null listener would throw when the value changes.
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }
}
