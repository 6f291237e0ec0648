/*
 * Computes the grid cell size once, from the screen width and the column count, and keeps it
 * fixed. from is the only way to get an instance.
 */
package config;

import android.content.Context;

import com.ixrorix.txdw.activities.ChooseImageActivity;

/**
 * Cell size of the image grid: the screen width shared by ChooseImageActivity's columns, in pixels.
 * Thumbnails are decoded at this size.
 */
public class ImageConfig {
    private final int cellSize;

    private ImageConfig(int cellSize) {
        this.cellSize = cellSize;
    }

    public static ImageConfig from(Context context) {
        // Clamped to at least 1 so a zero column count cannot divide by zero. For example, 1080
        // pixels over 3 columns gives 360; integer division drops any remainder.
        int columns = Math.max(1, ChooseImageActivity.getGridColumns(context));
        return new ImageConfig(context.getResources().getDisplayMetrics().widthPixels / columns);
    }

    public int getCellSize() {
        return cellSize;
    }
}
