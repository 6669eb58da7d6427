// Stand-in for the magic-show library's crop ratio item: free or a fixed aspect X:Y, with a label.
package com.zero.magicshow.adapter;

public class CropModel {

    private final String label;
    private final boolean fixedRatio;
    private final int aspectX;
    private final int aspectY;

    CropModel(String label, boolean fixedRatio, int aspectX, int aspectY) {
        this.label = label;
        this.fixedRatio = fixedRatio;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    String getLabel() {
        return label;
    }

    public boolean isFixedRatio() {
        return fixedRatio;
    }

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }
}
