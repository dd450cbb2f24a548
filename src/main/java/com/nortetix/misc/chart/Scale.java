/*
 * Memberless type for a chart axis scale; Chart keeps one as scaleY.
 */
package com.nortetix.misc.chart;

public interface Scale {

}
