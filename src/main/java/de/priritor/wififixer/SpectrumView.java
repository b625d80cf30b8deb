/*
 * Draws a diagram of Wi-Fi signal level (RSSI, in dBm) against channel, with one coloured shape
 * per scanned network. The constructor reads styled attributes, and init then builds paints and a
 * column layout from a channel-list string. onSizeChanged turns the view size into plot geometry,
 * which channelPos and rssiToY use to map channels and levels to pixels. onDraw draws axes, ticks
 * and labels, then one shape per filtered scan result through ChannelInfo and drawChannel, then an
 * optional threshold line. The setters only store data and do not trigger a redraw.
 */
package de.priritor.wififixer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RSSI over Channel diagram
 */

public class SpectrumView extends View
{
    /**
     * Built once in init with anti-aliasing: axes and ticks, scale labels, and the threshold line
     * respectively.
     */
    Paint mDiagramPaint;
    Paint mScalePaint;
    Paint mRSSIPaint;

    int mWidth;
    int mHeight;
    /**
     * Pixel width of one column, the same for channel and spacer columns; zero until the first
     * onSizeChanged.
     */
    float mChannelWidth;
    float mHalfChannelWidth;
    /**
     * These bound the plot area in view pixels; y grows downward, so the lower-left y is the
     * larger value.
     */
    float mLowerLeftCorner_x;
    float mLowerLeftCorner_y;
    float mUpperRightCorner_x;
    float mUpperRightCorner_y;
    /**
     * Y position that rssiToY gives mHighestRSSI; it sits one font height below the top padding.
     */
    float mMaximumChannelBarY;

    /**
     * Maps a channel number to its column. Spacers are never stored, and a channel listed twice
     * maps to its later column because put replaces the entry.
     */
    SparseArray <ChannelData>mChannelDataByChannel = new SparseArray<>();
    /**
     * Columns from left to right, spacers included with number 0; each entry's index equals its
     * position here.
     */
    ChannelData [] mChannelData;

    float mFontHeight;
    float mFontBaseline;
    /**
     * Vertical pixels per dB between mLowestRSSI and mHighestRSSI.
     */
    float mPerdB;
    /**
     * Zero means no threshold line is drawn.
     */
    int mRSSIThreshold;

    WifiInfo mWifiInfo;

    /**
     * Read only in onDraw; null skips all network shapes.
     */
    List<ScanResult> mScanResults;

    public SpectrumView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        // The TypedArray is recycled in the finally block even if a lookup throws; missing
        // attributes fall back to the colour resources and the literal defaults.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpectrumView, 0, 0);

        try {
            mColorDiagram = ta.getColor(R.styleable.SpectrumView_diagramColor, getResources().getColor(R.color.colorDiagram));
            mColorScaleValues = ta.getColor(R.styleable.SpectrumView_scaleValuesColor, getResources().getColor(R.color.colorScaleValues));
            mColorRSSILevel = ta.getColor(R.styleable.SpectrumView_rssiLevelColor, getResources().getColor(R.color.colorRSSILevel));
            mLowestRSSI = ta.getInteger(R.styleable.SpectrumView_lowestRSSI, -100);
            mHighestRSSI = ta.getInteger(R.styleable.SpectrumView_highestRSSI, -30);
            mSpacingRSSI = ta.getInteger(R.styleable.SpectrumView_spacingRSSI, 10);
            mOffsetRSSI = ta.getInteger(R.styleable.SpectrumView_offsetRSSI, 10);
            mChannelColumns = ta.getString(R.styleable.SpectrumView_channelColumns);
            if (mChannelColumns == null)
                mChannelColumns = ",1-14,36-64/4,100-144/4,149-165/4,";
            mTextSize = ta.getFloat(R.styleable.SpectrumView_scaleTextSize, 10.0f) * xdpiToDensityDefault;
            mTickLength = ta.getFloat(R.styleable.SpectrumView_tickLength, 3.0f) * xdpiToDensityDefault;
            mTextMargin = ta.getFloat(R.styleable.SpectrumView_scaleTextMargin, 4.0f) * xdpiToDensityDefault;
        } finally {
            ta.recycle();
        }
        
        // init needs the colours, text size and channel string read above, so it must run after
        // them.
        init();
    }

    private void init()
    {
        mDiagramPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDiagramPaint.setColor(mColorDiagram);
        
        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setColor(mColorScaleValues);

        // A configured text size of zero keeps the paint's default size and stores it back.
        if (mTextSize == 0.0f)
            mTextSize = mScalePaint.getTextSize();
        else
            mScalePaint.setTextSize(mTextSize);

        Paint.FontMetrics fm = mScalePaint.getFontMetrics();
        // ascent is negative, so this gives the full line height from the top of the tallest glyph
        // to the lowest descent.
        mFontHeight = fm.bottom - fm.ascent;
        mFontBaseline = fm.bottom;

        // Width of three "m" glyphs, reserved left of the y-axis for the dB labels.
        mTextWidth = mScalePaint.measureText("mmm");

        mRSSIPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRSSIPaint.setColor(mColorRSSILevel);

        // init channel data

        mChannelDataByChannel.clear();

        List<ChannelData> channelData = new ArrayList<>();
        // String.split drops trailing empty items, so the final comma of the default adds nothing,
        // while the leading comma yields an empty first item.
        String[] items = mChannelColumns.split("\\s*,\\s*");
        for (String item : items)
        {
            // empty columns separate the channel groups
            if (! channelData.isEmpty() || "".equals(item))
            {
                // A spacer goes before each group once the list is non-empty, plus one per empty
                // item. The default string gives two spacers at the start and one between groups:
                // 2 + 14 + 1 + 8 + 1 + 12 + 1 + 5 = 44 columns.
                channelData.add(new ChannelData(0, channelData.size()));
                if ("".equals(item))
                    continue;
            }

            // An item is start, start-end or start-end/step, so "36-64/4" yields 36, 40, ... 64. A
            // non-numeric part makes parseInt throw NumberFormatException out of the constructor.
            String[] range = item.split("\\s*[-/]\\s*", 3);
            int rangeStart = Integer.parseInt(range[0]);
            int rangeEnd = (range.length >= 2) ? Integer.parseInt(range[1]) : rangeStart;
            int rangeStep = (range.length >= 3) ? Integer.parseInt(range[2]) : 1;
            for (int rangeItem = rangeStart; rangeItem <= rangeEnd; rangeItem += rangeStep)
            {
                ChannelData cd = new ChannelData(rangeItem, channelData.size());
                channelData.add(cd);
                mChannelDataByChannel.put(rangeItem, cd);
            }
        }

        mChannelData = channelData.toArray(new ChannelData[0]);
    }

    float mTextWidth;
    int mColorDiagram;
    int mColorScaleValues;
    int mColorRSSILevel;
    int mLowestRSSI;
    int mHighestRSSI;
    int mSpacingRSSI;
    int mOffsetRSSI;
    String mChannelColumns;
    float mTextSize;
    static final int BASE_CHANNEL_TICK_LENGTH = 10;
    static final int STROKE_WIDTH_NORMAL = 1;
    static final int STROKE_WIDTH_CURRENT_CHANNEL = 3;
    static final int ALPHA_CURRENT_CHANNEL_STROKE = 192;
    static final int ALPHA_NORMAL_CHANNEL = 128;
    float mTickLength;
    float mTextMargin;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mWidth = w;
        mHeight = h;

        mLowerLeftCorner_x = getPaddingLeft() + mTextWidth;
        mLowerLeftCorner_y = mHeight - getPaddingBottom() - mFontHeight - mTickLength - mTextMargin;
        mUpperRightCorner_x = mWidth - getPaddingRight();
        mUpperRightCorner_y = getPaddingTop();
        // One pixel is kept free at each side. With 442 px left and 44 columns, each column is 10
        // px and the half width is 5.
        mChannelWidth = (mUpperRightCorner_x - mLowerLeftCorner_x - 2) / mChannelData.length;
        mHalfChannelWidth = mChannelWidth / 2;
        mMaximumChannelBarY = mUpperRightCorner_y + mFontHeight;
        // With the defaults, the 70 dB from -100 to -30 span the space between mMaximumChannelBarY
        // and the x-axis.
        mPerdB = (mLowerLeftCorner_y - mMaximumChannelBarY) / (mHighestRSSI - mLowestRSSI);
    }

    /**
     * The 1 matches the pixel kept free in onSizeChanged; with 10 px columns, index 0 is centred
     * at the left corner plus 6.
     */
    private float channelPos(int index)
    {
        // Center position of the index'ed channel
        return mLowerLeftCorner_x + 1 + mChannelWidth * index + mHalfChannelWidth;
    }

    private float channelStart(int index)
    {
        return channelPos(index) - mHalfChannelWidth;
    }

    private float channelEnd(int index)
    {
        // The -1 leaves a one-pixel gap between neighbouring columns.
        return channelPos(index) + mHalfChannelWidth - 1;
    }

    private float rssiToY(int level)
    {
        // Out-of-range levels are clamped, so weak networks sit on the x-axis. With the defaults,
        // -30 maps to mMaximumChannelBarY and -100 to mLowerLeftCorner_y.
        if (level > mHighestRSSI)
            level = mHighestRSSI;
        if (level < mLowestRSSI)
            level = mLowestRSSI;
        return mMaximumChannelBarY + (mHighestRSSI - level) * mPerdB;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // lines to the left and bottom
        canvas.drawLine(mLowerLeftCorner_x, mLowerLeftCorner_y, mLowerLeftCorner_x, mUpperRightCorner_y, mDiagramPaint);
        canvas.drawLine(mLowerLeftCorner_x, mLowerLeftCorner_y, mUpperRightCorner_x, mLowerLeftCorner_y, mDiagramPaint);

        // ticks on x-axis
        final float tickEnd_y = mLowerLeftCorner_y + mTickLength;
        // Label baseline one font height below the end of the tick.
        final float label_y = mLowerLeftCorner_y + mTickLength + mFontHeight;
        float lastCaptionEndX = 0;
        for (int i = 0; i < mChannelData.length; ++i)
        {
            // Spacer columns get neither tick nor label.
            if (mChannelData[i].number == 0)
                continue;

            float channel_x = channelPos(i);

            canvas.drawLine(channel_x, mLowerLeftCorner_y, channel_x, tickEnd_y, mDiagramPaint);

            // label on x-axis
            String number = String.valueOf(mChannelData[i].number);
            float halfCaptionWidth = mScalePaint.measureText(number) / 2;
            float captionStartX = channel_x - halfCaptionWidth;
            // A label is drawn only if it starts more than mTextMargin past the end of the last
            // drawn label, so crowded labels are dropped from left to right.
            if (captionStartX > lastCaptionEndX + mTextMargin)
            {
                canvas.drawText(number, captionStartX, label_y, mScalePaint);
                lastCaptionEndX = channel_x + halfCaptionWidth;
            }
        }

        // ticks on y-axis
        float tickStart_x = mLowerLeftCorner_x - mTickLength;
        // With the defaults, ticks fall at -90, -80, ... -30; the offset keeps a label off the
        // x-axis corner.
        for (int dbm = mLowestRSSI + mOffsetRSSI; dbm <= mHighestRSSI; dbm += mSpacingRSSI)
        {
            float power_y = rssiToY(dbm);
            canvas.drawLine(tickStart_x, power_y, mLowerLeftCorner_x, power_y, mDiagramPaint);

            // label on y-axis
            float caption_y = power_y + mFontBaseline;
            // Labels are right-aligned to end mTextMargin left of the axis and are moved down by
            // the font's bottom metric.
            String number = String.valueOf(dbm);
            float captionWidth = mScalePaint.measureText(number);
            canvas.drawText(number,
                    mLowerLeftCorner_x - mTextMargin - captionWidth,
                    caption_y,
                    mScalePaint);
        }

        // bars for individual networks
        if (mScanResults != null)
        {
            // WifiInfo.getSSID wraps UTF-8 names in double quotes while ScanResult.SSID is bare,
            // hence the added quotes in the comparisons.
            String currentSSID = (mWifiInfo != null) ? mWifiInfo.getSSID() : null;
            String currentBSSID = (mWifiInfo != null) ? mWifiInfo.getBSSID() : null;

            // Results on the connected SSID come first, so shapes of other networks are painted
            // over them.
            List<ScanResult> filteredAPs = filterSameAPDifferentSSID(currentSSID, mScanResults);

            for (ScanResult result : filteredAPs)
            {
                DrawChannelStyle style = DrawChannelStyle.NORMAL;

                // Other SSIDs are drawn as outlines, and the connected BSSID overrides this to a
                // highlight. Without WifiInfo every shape is NORMAL.
                if (currentSSID != null && ! ("\"" + result.SSID + "\"").equals(currentSSID))
                    style = DrawChannelStyle.LOWLIGHT;

                if (currentBSSID != null && currentBSSID.equals(result.BSSID))
                    style = DrawChannelStyle.HIGHLIGHT;

                ChannelInfo ci = ChannelInfo.prepare(result);
                // A range is used only when both edges map to a known channel. Otherwise, as
                // before Android M where the edges are zero, the base channel is drawn alone and
                // widened in drawChannel.
                if (ci.lowestChannel != 0 && ci.highestChannel != 0)
                {
                    drawChannel(canvas, result.BSSID, result.level, ci.lowestChannel, ci.highestChannel, ci.baseChannel, style);
                    // Second segment of an 80+80 MHz network; its centre is passed as 0, so it
                    // gets no centre tick.
                    if (ci.lowest1Channel != 0 && ci.highest1Channel != 0)
                        drawChannel(canvas, result.BSSID, result.level, ci.lowest1Channel, ci.highest1Channel, 0, style);
                }
                else
                {
                    if (ci.baseChannel != 0)
                        drawChannel(canvas, result.BSSID, result.level, ci.baseChannel, ci.baseChannel, 0, style);
                }
            }
        }

        // RSSI threshold level
        if (mRSSIThreshold != 0)
        {
            // Drawn last, so it lies over every shape.
            float RSSIThreshold_y = rssiToY(mRSSIThreshold);
            canvas.drawLine(mLowerLeftCorner_x + 1, RSSIThreshold_y, mUpperRightCorner_x, RSSIThreshold_y, mRSSIPaint);
        }
    }

    private class ChannelData
    {
        /**
         * Channel number, or 0 for a spacer column.
         */
        final int number;
        final int index;

        ChannelData(int number, int index)
        {
            this.number = number;
            this.index = index;
        }
    }

    int channelIndexFromChannel(int channel)
    {
        // 0 means "no channel" in ChannelInfo and drawChannel, so it yields -1, as do channels
        // missing from the column list.
        if (channel == 0)
            return -1;
        ChannelData cd = mChannelDataByChannel.get(channel);
        if (cd == null)
            return -1;
        return cd.index;
    }
    
    List<ScanResult> filterSameAPDifferentSSID(String currentSSID, List<ScanResult> allScanResults)
    {
        // Keys are the BSSID without its first octet and last hex digit, plus a frequency:
        // "aa:bb:cc:dd:ee:ff" becomes "bb:cc:dd:ee:f". Results sharing a key count as one radio
        // seen under several SSIDs.
        Set<String> returnedAPs = new HashSet<>();
        List<ScanResult> result = new ArrayList<>();

        if (currentSSID != null)
        {
            // First add the APs with the currently connected SSID. Then
            // the other APs (with different SSID).
            for (ScanResult sr : allScanResults)
            {
                if (! ("\"" + sr.SSID + "\"").equals(currentSSID))
                    continue;

                // Within the connected SSID every result is kept, even ones sharing a key.
                result.add(sr);

                String mapped = null;
                try
                {
                    mapped = sr.BSSID.replaceFirst("..:(..:..:..:..:.).", "$1") + ":" + sr.centerFreq0;
                }
                catch (NoSuchFieldError e)
                {
                    // Before Android M there is no centerFreq0: key on the primary frequency.
                    mapped = sr.BSSID.replaceFirst("..:(..:..:..:..:.).", "$1") + ":" + sr.frequency;
                }
                if (mapped != null)
                    returnedAPs.add(mapped);
            }
        }

        for (ScanResult sr : allScanResults)
        {
            String mapped = null;
            try
            {
                mapped = sr.BSSID.replaceFirst("..:(..:..:..:..:.).", "$1") + ":" + sr.centerFreq0;
            }
            catch (NoSuchFieldError e)
            {
                mapped = sr.BSSID.replaceFirst("..:(..:..:..:..:.).", "$1") + ":" + sr.frequency;
            }
            // The connected SSID's own results hit their keys here and are skipped, and any other
            // key admits only its first result in list order.
            if (mapped == null || returnedAPs.contains(mapped))
                continue;
            result.add(sr);
            returnedAPs.add(mapped);
        }

        return result;
    }

    private enum DrawChannelStyle { NORMAL, HIGHLIGHT, LOWLIGHT }

    private void drawChannel(Canvas canvas, String bssid, int level, int lowestChannel, int highestChannel, int centerChannel, DrawChannelStyle style)
    {
        float lowestX_y = mLowerLeftCorner_y - 1;
        // The bottom edge sits one pixel above the x-axis, and the top is at the network's level.
        float centerY = rssiToY(level);
        int lowestChannelDraw;
        int highestChannelDraw;
        if (lowestChannel == highestChannel)
        {
            // A single channel in 2.4 GHz widens to two channels each side, clamped to 1..14:
            // channel 1 spans 1 to 3, and 13 spans 11 to 14. In 5 GHz the edges become 0, i.e.
            // index -1, so the shape narrows to its centre column.
            centerChannel = (centerChannel != 0) ? centerChannel : lowestChannel;
            lowestChannelDraw = (centerChannel >= 1 && centerChannel <= 14) ?
                    ((centerChannel - 2 >= 1) ? centerChannel - 2 : 1) :
                    0;
            highestChannelDraw = (centerChannel >= 1 && centerChannel <= 14) ?
                    ((centerChannel + 2 <= 14) ? centerChannel + 2 : 14) :
                    0;
        }
        else
        {
            lowestChannelDraw = lowestChannel;
            highestChannelDraw = highestChannel;
        }

        int centerIndex = channelIndexFromChannel(centerChannel);
        int lowestIndex = channelIndexFromChannel(lowestChannelDraw);
        int highestIndex = channelIndexFromChannel(highestChannelDraw);

        // A missing edge column falls back to the center column. The top corner then sits straight
        // above the bottom one.
        float lowestX = channelStart((lowestIndex >= 0) ? lowestIndex : centerIndex);
        float highestX = channelEnd((highestIndex >= 0) ? highestIndex : centerIndex);

        // Bottom corners lie on column edges and top corners on column centres, so a range becomes
        // a trapezoid.
        float topLeftX = (lowestIndex >= 0) ? channelPos(lowestIndex) : lowestX;
        float topRightX = (highestIndex >= 0) ? channelPos(highestIndex) : highestX;

        Path channelPath = new Path();
        channelPath.moveTo(lowestX, lowestX_y);
        channelPath.lineTo(topLeftX, centerY);
        channelPath.lineTo(topRightX, centerY);
        channelPath.lineTo(highestX, lowestX_y);
        channelPath.lineTo(lowestX, lowestX_y);

        Paint channelPaint = new Paint();
        // LOWLIGHT draws only the outline.
        channelPaint.setStyle((style == DrawChannelStyle.NORMAL || style == DrawChannelStyle.HIGHLIGHT) ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // Colours carry alpha 128, so overlapping shapes show through each other.
        int color = getColorForBSSID(bssid);
        channelPaint.setColor(color);
        channelPaint.setStrokeWidth(convertDpToPx(STROKE_WIDTH_NORMAL));
        canvas.drawPath(channelPath, channelPaint);

        if (style == DrawChannelStyle.HIGHLIGHT)
        {
            // Same hue at alpha 192 instead of the fill's 128, with a thicker stroke.
            channelPaint.setColor(Color.argb(ALPHA_CURRENT_CHANNEL_STROKE, Color.red(color), Color.green(color), Color.blue(color)));
            channelPaint.setStyle(Paint.Style.STROKE);
            channelPaint.setStrokeWidth(convertDpToPx(STROKE_WIDTH_CURRENT_CHANNEL));
            canvas.drawPath(channelPath, channelPaint);
        }

        // draw line to channel No. (in the middle of the channel)
        if (centerIndex != -1)
        {
            float channelMidX = channelPos(centerIndex);
            // The tick rises from the axis to the shape's top but at most BASE_CHANNEL_TICK_LENGTH
            // dp, since Math.max picks the lower point. It reuses channelPaint as last set, so
            // highlighted shapes get the thick stroke.
            canvas.drawLine(channelMidX, lowestX_y - 1, channelMidX, Math.max(centerY, lowestX_y - convertDpToPx(BASE_CHANNEL_TICK_LENGTH)), channelPaint);
        }
    }

    /**
     * Field initializers run right after super() returns, so getResources() already works here and
     * the constructor can use it. This scales by the physical horizontal dpi, not the density
     * bucket. At 320 xdpi the factor is 2.0, so a text size of 10 becomes 20 px.
     */
    final float xdpiToDensityDefault = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

    /**
     * Same xdpi scaling as the sizes read in the constructor.
     */
    private float convertDpToPx(float dpValue)
    {
        return dpValue * xdpiToDensityDefault;
    }

    /**
     * Each BSSID keeps one colour across redraws and is hashed once; entries are never removed.
     */
    Map<String, Integer> colorTable = new HashMap<>();

    private int getColorForBSSID(String bssid)
    {
        Integer color = colorTable.get(bssid);
        if (color == null)
        {
            color = makeColorForBSSID(bssid);
            colorTable.put(bssid, color);
        }
        return color;
    }

    private int makeColorForBSSID(String bssid)
    {
        byte[] md5;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            messageDigest.update(bssid.getBytes());
            md5 = messageDigest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // If the device has no MD5 crypto feature, return gray instead
            // of generated color.
            return Color.GRAY;
        }

        // Each component lands in 127..254, keeping colours light; digest bytes 1 to 3 are used.
        int red = (md5[1] & 0x7f) + 0x7f;
        int green = (md5[2] & 0x7f) + 0x7f;
        int blue = (md5[3] & 0x7f) + 0x7f;

        // Ensure no grayish colors. Reset colors that are too near to another
        // one and of the same order.
        if (aboutTheSameAs(red, green) && aboutTheSameAs(green, blue) && aboutTheSameAs(red, blue))
        {
            // Zeroes the smallest component (one of them on a tie). Example: red 150, green 160
            // and blue 140 all lie within 32 of each other; red < green and blue < red, so blue
            // becomes 0.
            if (red < green)
            {
                if (blue < red)
                    blue = 0;
                else
                    red = 0;
            }
            else
            {
                if (green < blue)
                    green = 0;
                else
                    blue = 0;
            }
        }

        return Color.argb(ALPHA_NORMAL_CHANNEL, red, green, blue);
    }

    private boolean aboutTheSameAs(int a, int b)
    {
        final int DELTA = 32;
        // Strict comparison: a difference of 31 counts as the same, but 32 does not.
        return Math.abs(a - b) < DELTA;
    }

    /**
     * Turns a scan result into a base channel plus one or two channel ranges; zero in any field
     * means unknown or unused.
     */
    private static class ChannelInfo
    {
        final int baseFrequency;
        final int lowestFrequency;
        final int highestFrequency;
        final int lowest1Frequency;
        final int highest1Frequency;
        final int baseChannel;
        final int lowestChannel;
        final int highestChannel;
        final int lowest1Channel;
        final int highest1Channel;

        static ChannelInfo prepare(ScanResult result)
        {
            return new ChannelInfo(result);
        }

        ChannelInfo(ScanResult result)
        {
            // Before Android M only the primary frequency is used, so the range fields stay 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                switch (result.channelWidth)
                {
                    case ScanResult.CHANNEL_WIDTH_20MHZ:
                        baseFrequency = result.frequency;
                        lowestFrequency = result.frequency;
                        highestFrequency = result.frequency;
                        lowest1Frequency = 0;
                        highest1Frequency = 0;
                        break;
                    case ScanResult.CHANNEL_WIDTH_40MHZ:
                        baseFrequency = result.frequency;
                        // The upper edge stays one MHz inside the band so it maps to the top 20
                        // MHz channel: for 80 MHz around 5210, 5170 gives 36 and 5249 gives 48,
                        // while 5250 would give 52.
                        lowestFrequency = result.centerFreq0 - 20;
                        highestFrequency = result.centerFreq0 + 19;
                        lowest1Frequency = 0;
                        highest1Frequency = 0;
                        break;
                    case ScanResult.CHANNEL_WIDTH_80MHZ:
                        baseFrequency = result.frequency;
                        lowestFrequency = result.centerFreq0 - 40;
                        highestFrequency = result.centerFreq0 + 39;
                        lowest1Frequency = 0;
                        highest1Frequency = 0;
                        break;
                    case ScanResult.CHANNEL_WIDTH_160MHZ:
                        baseFrequency = result.frequency;
                        lowestFrequency = result.centerFreq0 - 80;
                        highestFrequency = result.centerFreq0 + 79;
                        lowest1Frequency = 0;
                        highest1Frequency = 0;
                        break;
                    case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                        // Two 80 MHz segments, around centerFreq0 and centerFreq1.
                        baseFrequency = result.frequency;
                        lowestFrequency = result.centerFreq0 - 40;
                        highestFrequency = result.centerFreq0 + 39;
                        lowest1Frequency = result.centerFreq1 - 40;
                        highest1Frequency = result.centerFreq1 + 39;
                        break;
                    default:
                        // Unknown widths leave everything 0, so onDraw draws nothing for this
                        // result.
                        baseFrequency = 0;
                        lowestFrequency = 0;
                        highestFrequency = 0;
                        lowest1Frequency = 0;
                        highest1Frequency = 0;
                }
            }
            else
            {
                baseFrequency = result.frequency;
                lowestFrequency = 0;
                highestFrequency = 0;
                lowest1Frequency = 0;
                highest1Frequency = 0;
            }

            baseChannel = frequencyToChannel(baseFrequency);
            lowestChannel = frequencyToChannel(lowestFrequency);
            highestChannel = frequencyToChannel(highestFrequency);
            lowest1Channel = frequencyToChannel(lowest1Frequency);
            highest1Channel = frequencyToChannel(highest1Frequency);
        }

        int frequencyToChannel(int frequency)
        {
            int channel = 0;

            // 2437 gives (25 / 5) + 1 = 6. Integer division gives 36 for 5180 and 40 for 5200.
            // 2477 falls in this first branch and gives 14. Zero and frequencies outside these
            // bands give 0.
            if (frequency >= 2412 && frequency <= 2477)
                channel = (frequency - 2412) / 5 + 1;
            else if (frequency >= 2477 && frequency <= 2487)
                channel = 14;
            else if (frequency >= 5170 && frequency <= 5330)
                channel = (frequency - 5170) / 20 * 4 + 36;
            else if (frequency >= 5490 && frequency <= 5730)
                channel = (frequency - 5490) / 20 * 4 + 100;
            else if (frequency >= 5735 && frequency <= 5835)
                channel = (frequency - 5735) / 20 * 4 + 149;

            return channel;
        }
    }

    /**
     * These setters only store the value; the caller must invalidate the view to see the change.
     * The scan list is kept as given and read in onDraw.
     */
    public void setRSSIThreshold(int RSSIThreshold)
    {
        mRSSIThreshold = RSSIThreshold;
    }

    public void setWifiInfo(WifiInfo wifiInfo)
    {
        mWifiInfo = wifiInfo;
    }

    public void setScanResults(List<ScanResult> scanResults)
    {
        mScanResults = scanResults;
    }
}
