/*
 * Renders SpectrumView with chosen scan results onto a 480 by 320 bitmap canvas and reads back
 * Robolectric's record of the drawn paths, lines and texts. The tests check that there is one
 * shape per radio, with styles and alpha that mark the connected access point. They also check the
 * axis and threshold lines, the channel columns that each channel width covers, and how the
 * channelColumns attribute is parsed into columns.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.scanResult;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpectrumViewTest {

    /**
     * Laying the view out at the bitmap's size gives it the dimensions that its drawing
     * coordinates are derived from.
     */
    private static SpectrumView view() {
        SpectrumView view = new SpectrumView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 480, 320);
        return view;
    }

    /**
     * Calls onDraw directly, so the shadow canvas holds, in order, the paths, lines and texts of
     * exactly one draw.
     */
    private static ShadowCanvas draw(SpectrumView view, ScanResult... results) {
        view.setScanResults(new ArrayList<>(Arrays.asList(results)));
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        view.onDraw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Every result built here has the same SSID and BSSID and an RSSI of -60; only the width and
     * the centre frequencies vary.
     */
    private static ScanResult wide(int frequency, int width, int centerFreq0, int centerFreq1) {
        ScanResult result = scanResult("home", "02:11:22:33:44:51", -60, frequency);
        result.channelWidth = width;
        result.centerFreq0 = centerFreq0;
        result.centerFreq1 = centerFreq1;
        return result;
    }

    /** The channels under each shape drawn for the result, as "first-last". */
    private static List<String> channels(SpectrumView view, ScanResult result) {
        ShadowCanvas canvas = draw(view, result);
        List<String> spans = new ArrayList<>();
        // Each path's bounds are read one pixel inside both edges, so an edge that lies on a
        // column border resolves to the channel inside the shape.
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            RectF bounds = new RectF();
            shadowOf(canvas.getDrawnPath(i)).fillBounds(bounds);
            spans.add(channelAt(view, bounds.left + 1) + "-" + channelAt(view, bounds.right - 1));
        }
        return spans;
    }

    private static int channelAt(SpectrumView view, float x) {
        // Inverts the view's x mapping: subtract the lower-left corner plus one pixel, divide by
        // the column width and truncate to a column index.
        int index = (int) ((x - view.mLowerLeftCorner_x - 1) / view.mChannelWidth);
        // Returns 0 when no channel up to 165 owns that column.
        for (int channel = 1; channel <= 165; channel++) {
            if (view.channelIndexFromChannel(channel) == index) {
                return channel;
            }
        }
        return 0;
    }

    private static int columns(SpectrumView view) {
        return ((Object[]) (Object) view.mChannelData).length;
    }

    @Test
    public void drawsOneShapePerRadioHighlightingTheConnectedOneAndTheThreshold() {
        SpectrumView view = view();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("02:11:22:33:44:51");
        view.setWifiInfo(info);
        view.setRSSIThreshold(-70);

        ScanResult[] results = {scanResult("home", "02:11:22:33:44:51", -50, 2412),
                wide(5180, ScanResult.CHANNEL_WIDTH_80MHZ, 5210, 0),
                scanResult("neighbour", "02:aa:bb:cc:dd:e1", -70, 2462),
                scanResult("guest", "06:aa:bb:cc:dd:e2", -71, 2462)};   // the neighbour's radio
        // The BSSID now differs from the WifiInfo's, so of the two "home" results only the first
        // is the connected one.
        results[1].BSSID = "02:11:22:33:55:61";
        ShadowCanvas canvas = draw(view, results);

        assertEquals(4, canvas.getPathPaintHistoryCount());
        assertEquals(Paint.Style.FILL_AND_STROKE, canvas.getDrawnPathPaint(0).getStyle());
        assertEquals(Paint.Style.STROKE, canvas.getDrawnPathPaint(1).getStyle());    // highlight
        assertEquals(Paint.Style.FILL_AND_STROKE, canvas.getDrawnPathPaint(2).getStyle());
        assertEquals(Paint.Style.STROKE, canvas.getDrawnPathPaint(3).getStyle());    // other SSID
        assertEquals(128, Color.alpha(canvas.getDrawnPathPaint(0).getColor()));
        assertEquals(192, Color.alpha(canvas.getDrawnPathPaint(1).getColor()));
        assertNotEquals(canvas.getDrawnPathPaint(0).getColor(), canvas.getDrawnPathPaint(2).getColor());
        // A second draw of the same results gives path 2 the same colour, so the colours hold
        // steady between draws.
        assertEquals(canvas.getDrawnPathPaint(2).getColor(), draw(view, results).getDrawnPathPaint(2).getColor());

        int lines = canvas.getLinePaintHistoryCount();
        // axes, 39 channel ticks, 7 dBm ticks, a line per AP, the threshold last
        assertEquals(2 + 39 + 7 + 3 + 1, lines);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorRSSILevel),
                canvas.getDrawnLine(lines - 1).paint.getColor());
        // A threshold of -70 is drawn 40 mPerdB steps below mMaximumChannelBarY.
        assertEquals(view.mMaximumChannelBarY + 40 * view.mPerdB, canvas.getDrawnLine(lines - 1).startY, 0.01);
        assertTrue(canvas.getTextHistoryCount() > 7);
    }

    @Test
    public void shapesSpanTheChannelsOfEachWidthAndBand() {
        SpectrumView view = view();
        // 2437 MHz is channel 6, and 20 MHz reaches two channels on either side of it; 2484 MHz is
        // channel 14, and its shape reaches back only to 12.
        assertEquals(List.of("4-8"), channels(view, wide(2437, ScanResult.CHANNEL_WIDTH_20MHZ, 0, 0)));
        assertEquals(List.of("12-14"), channels(view, wide(2484, ScanResult.CHANNEL_WIDTH_20MHZ, 0, 0)));
        // The 40 MHz cases centre at 2422 and 5190 MHz, which are channels 3 and 38; the 80 MHz
        // case at 5210 is channel 42, and the 160 MHz case at 5570 is channel 114.
        assertEquals(List.of("1-3"), channels(view, wide(2412, ScanResult.CHANNEL_WIDTH_40MHZ, 2422, 0)));
        assertEquals(List.of("36-40"), channels(view, wide(5180, ScanResult.CHANNEL_WIDTH_40MHZ, 5190, 0)));
        assertEquals(List.of("36-48"), channels(view, wide(5180, ScanResult.CHANNEL_WIDTH_80MHZ, 5210, 0)));
        assertEquals(List.of("100-128"), channels(view, wide(5500, ScanResult.CHANNEL_WIDTH_160MHZ, 5570, 0)));
        // 80+80 MHz yields a separate shape for each segment; the second segment is centred at
        // 5775 MHz, channel 155.
        assertEquals(List.of("36-48", "149-161"),
                channels(view, wide(5180, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ, 5210, 5775)));
        // 5900 MHz is channel 180, which has no column, so nothing is drawn.
        assertEquals(List.of(), channels(view, wide(5900, ScanResult.CHANNEL_WIDTH_20MHZ, 0, 0)));
    }

    @Test
    public void channelColumnsParseRangesStepsAndSpacers() {
        SpectrumView standard = view();
        // By default there are 44 columns: channel 1 sits in column 2, 36 in column 17 and 165 in
        // the last one, 43; channels 38 and 0 give -1 because they have no column.
        assertEquals(44, columns(standard));
        assertEquals(2, standard.channelIndexFromChannel(1));
        assertEquals(17, standard.channelIndexFromChannel(36));
        assertEquals(43, standard.channelIndexFromChannel(165));
        assertEquals(-1, standard.channelIndexFromChannel(38));
        assertEquals(-1, standard.channelIndexFromChannel(0));

        SpectrumView custom = new SpectrumView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.channelColumns, "1-3, 36").build());
        assertEquals(5, columns(custom));
        assertEquals(4, custom.channelIndexFromChannel(36));

        try {
            // A range end that is not a number makes the constructor throw NumberFormatException.
            new SpectrumView(RuntimeEnvironment.getApplication(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.channelColumns, "1-x").build());
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
