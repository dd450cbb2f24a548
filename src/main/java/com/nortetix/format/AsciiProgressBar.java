/*
 * Draws a one-line text progress bar on System.out that redraws when its BoundedRangeModel fires a
 * change event. Each redraw returns the cursor with a carriage return and prints the percent, a
 * 32-cell bar and, from additionalInfo, the counts with a time estimate. A newline follows once
 * 100 percent is drawn. Callers move the model directly or through increment and complete.
 */
package com.nortetix.format;

import java.io.PrintStream;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import org.jetbrains.annotations.NotNull;

public class AsciiProgressBar {

    private final BoundedRangeModel rangeModel;
    private final PrintStream out = System.out;
    private final StringBuilder statusBar;

    /**
     * To customize the progress bar; e.g. for currency values.
     */
    @NotNull
    private Format numFormat = NumberFormat.getNumberInstance();

    /**
     * The percent at the last redraw; filling starts from here, so cells are only ever added,
     * never cleared.
     */
    private int oldPercent;
    /**
     * Set at the first change event and used as the zero point for elapsed and remaining time.
     */
    private long start;
    private final SecondsDurationFormatter tdf = new SecondsDurationFormatter(true);
    private long lastUpdate;

    public AsciiProgressBar(int max) {
        // Value, extent and minimum start at 0; DefaultBoundedRangeModel keeps the value within 0
        // to max.
        this(new DefaultBoundedRangeModel(0, 0, 0, max));
    }

    public AsciiProgressBar(BoundedRangeModel rangeModel) {
        statusBar = new StringBuilder(32);
        // Capacity is 32 here, so the loop writes 32 spaces and the length equals the capacity
        // that the drawing code uses as bar width.
        for (int i = 0; i < statusBar.capacity(); i++) {
            statusBar.append(' ');
        }
        statusBar.setCharAt(0, '>');

        this.rangeModel = rangeModel;
        this.rangeModel.addChangeListener(e -> updateStatusLine());
    }

    private void updateStatusLine() {
        long now = System.currentTimeMillis();
        if (start == 0) {
            start = now;
        }
        // For example, a value of 25 with a maximum of 200 gives 12.5, truncated to 12.
        int newPercent = (int)((double)rangeModel.getValue() / rangeModel.getMaximum() * 100.0);
        if (newPercent < 0) {
            newPercent = 100;
        }

        // Magic math to display the percent by switching ">" to "=";
        if (newPercent != oldPercent || now > lastUpdate + 1000) {
            // A cell index is percent times 32 over 100. Going from 25 to 50 percent fills cells 8
            // to 15 with '=' and puts '>' in cell 16. At 100 the end index is 32, and no '>' is
            // written past the last cell. If the percent drops, the start index exceeds the end
            // index and nothing changes.
            int startIndex = oldPercent * statusBar.capacity() / 100;
            int endIndex = Math.min(statusBar.capacity(), newPercent * statusBar.capacity() / 100);
            for (int index = startIndex; index < endIndex; index++) {
                statusBar.setCharAt(index, '=');
                if (index < statusBar.capacity() - 1) {
                    statusBar.setCharAt(index + 1, '>');
                }
            }
            oldPercent = newPercent;

            String additionalInfo = additionalInfo();
            String s = String.format("%3d%% [%s] %s ", newPercent, statusBar, additionalInfo == null ? "" : additionalInfo);
            out.print("\r");
            out.print(s);
            if (newPercent == 100) {
                out.print("\n");
            }

            lastUpdate = now;
        }
    }

    @NotNull
    public final Format getNumFormat() {
        final Format numFormat = this.numFormat;
        if (numFormat == null) {
            reportNull(0);
        }
        return numFormat;
    }

    public final void setNumFormat(@NotNull Format numFormat) {
        if (numFormat == null) {
            reportNull(1);
        }
        this.numFormat = numFormat;
    }

    protected String additionalInfo() {
        String counts = numFormat.format(getRangeModel().getValue()) + " of " + numFormat.format(getRangeModel().getMaximum());
        long elapsed = System.currentTimeMillis() - start;
        // Average milliseconds per unit times the units left: 10 of 100 done after 2000 ms gives
        // 200 ms each and 18000 ms remaining.
        double millisPerRecord = (double)elapsed / rangeModel.getValue();
        double remainingMillis = millisPerRecord * (rangeModel.getMaximum() - rangeModel.getValue());

        String eta;
        boolean isDone = rangeModel.getValue() >= rangeModel.getMaximum();
        if (isDone) {
            // Once done, whole elapsed seconds are shown; before that, the remaining time goes to
            // the formatter in fractional seconds.
            eta = "elapsed " + tdf.format(elapsed / 1000);
        } else {
            eta = "eta " + tdf.format(remainingMillis / 1000.0);
        }
        return counts + " " + eta;
    }

    public final BoundedRangeModel getRangeModel() {
        return rangeModel;
    }

    public final void increment() {
        getRangeModel().setValue(getRangeModel().getValue() + 1);
    }

    public void complete() {
        getRangeModel().setValue(rangeModel.getMaximum());
    }

    @SuppressWarnings("ALL")
    private static void reportNull(int kind) {
        String message = null;
        switch (kind) {
            case 0:
                message = String.format("@NotNull method %s.%s must not return null", "com/nortetix/format/AsciiProgressBar", "getNumFormat");
                break;
            case 1:
                message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "numFormat", "com/nortetix/format/AsciiProgressBar", "setNumFormat");
                break;
        }
        RuntimeException e = null;
        switch (kind) {
            case 0:
                e = new IllegalStateException(message);
                break;
            case 1:
                e = new IllegalArgumentException(message);
                break;
        }
        throw e;
    }
}
