/*
 * Pairs an offsets list with a sizes list exactly as the constructor receives them. Both are
 * stored and returned by reference, so a change made through a getter reaches every holder of the
 * same Palette.
 */
package model;

import java.util.List;

/**
 * The record offsets a .toc file lists, aliases left out, and the size of each record.
 */
public class Palette {
    private final List offsets;
    private final List sizes;

    public Palette(List offsets, List sizes) {
        this.offsets = offsets;
        this.sizes = sizes;
    }

    public List getOffsets() {
        return offsets;
    }

    public List getSizes() {
        return sizes;
    }
}
