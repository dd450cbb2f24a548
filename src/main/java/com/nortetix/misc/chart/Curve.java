/*
 * Base for one chart curve: subclasses supply its data set, and configureForPlotting applies the
 * curve's colour, blue by default, to a Graphics2D.
 */
package com.nortetix.misc.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import org.jetbrains.annotations.Nullable;

public abstract class Curve {
    private Color color = Color.BLUE;

    abstract DataSet getDataSet();

    protected void configureForPlotting(Graphics2D d){
        d.setColor(color);
    }

    protected void plot(Graphics2D d, @Nullable Point p){

    }
}
