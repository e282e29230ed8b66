/*
 * A label and its value, both as display text.
 */
package com.wellaren.data;

/**
 * One labelled value of a statistics card.
 */
public final class StatisticsRow {
    public String label;
    public String value;
}
