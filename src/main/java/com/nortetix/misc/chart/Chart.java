/*
 * Groups a vertical Scale with the Curve objects drawn on one chart and reports a preferred size.
 */
package com.nortetix.misc.chart;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

public class Chart {
    Scale scaleY;
    Collection<Curve> curves;

    Dimension getPreferredSize(){
        Rectangle roundedRect = new Rectangle();
        for(Curve curve : curves){

        }
        return new Dimension();
    }
}
