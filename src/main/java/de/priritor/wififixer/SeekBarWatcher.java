package de.priritor.wififixer;

import android.widget.SeekBar;

/**
 * This maps a SeekBar position onto a value range. For example, with a logarithmic scale from 1000
 * to 300000, the midpoint position gives exp((ln 1000 + ln 300000) / 2), about 17321.
 */
class SeekBarWatcher implements SeekBar.OnSeekBarChangeListener
{
    /*
     * The SeekBar range is [0, MAX_VALUE].
     */
    private static final int MAX_VALUE = Integer.MAX_VALUE;

    interface Interface
    {
        /*
         * Note that getValue()/setValue() are expected to deal with "true" values;
         * we are here to map those onto the SeekBar's [0, Integer.MAX_VALUE] range.
         */
        double getValue();
        void setValue(double value);
    }

    private final SeekBar mSeekBar;
    private final double mMinValue;
    private final double mDiff;
    private final double mLogMinValue;
    private final double mLogDiff;
    private final boolean mLogarithmic;
    private final Interface mIntf;

    /*
     * If (!logarithmicScale), the mapping from the SeekBar positions onto
     * minValue/maxValue is linear. If logarithmicScale is true, the mapping
     * is from the SeekBar positions onto log(minValue)/log(maxValue).
     *
     * minValue/maxValue (as well as the value returned by getValue())
     * are "true" values in both cases.
     */
    SeekBarWatcher(SeekBar seekBar, double minValue, double maxValue, boolean logarithmicScale, Interface intf)
    {
        mSeekBar = seekBar;
        mMinValue = minValue;
        mLogarithmic = logarithmicScale;
        mIntf = intf;

        if (mLogarithmic)
        {
            mLogMinValue = Math.log(minValue);
            mLogDiff = Math.log(maxValue) - mLogMinValue;
            mDiff = 0;
        }
        else
        {
            mLogMinValue = 0;
            mLogDiff = 0;
            mDiff = maxValue - minValue;
        }

        seekBar.setMax(MAX_VALUE);
        setCurrent();
        seekBar.setOnSeekBarChangeListener(this);
    }

    void setCurrent()
    {
        int val;
        double value = mIntf.getValue();
        if (!mLogarithmic)
            val = (int)(( (value - mMinValue) / mDiff ) * MAX_VALUE);
        else
            val = (int)(( (Math.log(value) - mLogMinValue) / mLogDiff ) * MAX_VALUE);
        mSeekBar.setProgress(val);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // setProgress() from setCurrent() reports fromUser as false, so programmatic updates never
        // write back through setValue().
        if (!fromUser)
            return;

        double value;
        if (!mLogarithmic)
            value = mMinValue + (double)progress/(double)MAX_VALUE * mDiff;
        else
            value = Math.exp(mLogMinValue + (double)progress/(double)MAX_VALUE * mLogDiff);
        mIntf.setValue(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
