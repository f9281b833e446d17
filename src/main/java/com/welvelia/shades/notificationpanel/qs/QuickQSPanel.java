/*
 * Shows a compact, single-row version of the quick settings tiles on top of QSPanel, optionally
 * with a brightness slider. Tiles from the host pass through setTiles, which keeps at most
 * maxTiles of them before handing them to the superclass. The nested TileGrid then shows only as
 * many as fit the measured width and marks the rest GONE.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvelia.pns.R;
import com.welvelia.shades.config.PanelPrefs;
import com.welvelia.shades.notificationpanel.ToggleSlider;
import com.welvelia.shades.notificationpanel.qs.customize.QSCustomizer;

import java.util.ArrayList;
import java.util.Collection;

public class QuickQSPanel extends QSPanel {
    private int maxTiles;

    public QuickQSPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // If host is still null here, only the limit is stored, and the tiles are loaded later by
        // initCustomizer.
        setMaxTiles(PanelPrefs.quickTileCount);
        if (PanelPrefs.brightnessInHeader) {
            // Inflated without attaching, so it can be added here and its layout params adjusted
            // as margin params.
            brightnessView = LayoutInflater.from(context).inflate(R.layout.quick_settings_brightness_dialog, this, false);
            // The top margin set below is negative, twice qs_battery_padding, which pulls the
            // slider upward by that amount.
            addView(brightnessView);
            ((ViewGroup.MarginLayoutParams) brightnessView.getLayoutParams()).topMargin = -context
                    .getResources().getDimensionPixelOffset(R.dimen.qs_battery_padding) * 2;
            // The inflated root is cast to ToggleSlider, so the layout must have one at its root.
            if (brightnessController != null) {
                brightnessController.setToggleSlider((ToggleSlider) brightnessView);
            }
        }
    }

    @Override
    public void initCustomizer(QSHost host, QSCustomizer customizer) {
        super.initCustomizer(host, customizer);
        // Reads the host field after the superclass call, so host must be set by then.
        setTiles(this.host.getTiles());
    }

    @Override
    protected QSTileView createAdapter(QSTile tile) {
        return new QSTileView(mContext, tile.createIconView(mContext));
    }

    @Override
    protected void onPanelInit() {

    }

    @Override
    protected void createTileLayout() {
        tileLayout = new TileGrid(mContext);
        tileLayout.setListening(listening);
        addView((View) tileLayout, 0);
    }

    @Override
    protected void refreshTile(QSTile tile) {
        tile.refreshState();
    }

    @Override
    protected boolean shouldHideTiles() {
        return !expanded;
    }

    public int getMaxTiles() {
        return maxTiles;
    }

    public void setMaxTiles(int maxTiles) {
        this.maxTiles = maxTiles;
        if (host != null) {
            setTiles(host.getTiles());
        }
    }

    @Override
    public void setTiles(Collection<QSTile> tiles) {
        // Copies tiles in order and stops once maxTiles are kept: with maxTiles 6 and ten host
        // tiles, the first six are passed on. With maxTiles 0 or negative, the size never equals
        // it after the first add, so every tile is kept.
        ArrayList<QSTile> newTiles = new ArrayList<>();
        for (QSTile tile : tiles) {
            newTiles.add(tile);
            if (newTiles.size() == maxTiles) {
                break;
            }
        }
        super.setTiles(newTiles);
    }

    private static class TileGrid extends BaseTileLayout {
        public TileGrid(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);

            setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            setLayoutParams(layoutParams);
        }

        /**
         * Returns whether the column count changed. With an inner width of 1000, cellWidth 100 and
         * 6 tiles, 400 px are left over, so each of the 5 gaps gets 80 and all 6 tiles show. With
         * 12 tiles the leftover is negative, so columns becomes min(12, 1000/100) = 10 and the
         * margin is (1000 - 1000) / 9 = 0. Math.max(1, ...) avoids dividing by zero for one tile
         * or one column.
         */
        private boolean updateColumns() {
            int previousColumns = columns;
            int tiles = records.size();
            if (tiles == 0) {
                columns = 0;
                return true;
            }
            int width = getMeasuredWidth() - getPaddingStart() - getPaddingEnd();
            int availableWidth = (width - (cellWidth * tiles));
            int leftoverSize = availableWidth / Math.max(1, tiles - 1);
            if (leftoverSize > 0) {
                cellMarginHorizontal = leftoverSize;
                columns = tiles;
            } else {
                // A zero cellWidth, before updateTileSize has run, falls back to one column
                // instead of dividing by zero.
                columns = cellWidth == 0 ? 1 : Math.min(tiles, width / cellWidth);
                cellMarginHorizontal = (width - (cellWidth * columns)) / Math.max(1, columns - 1);
            }
            return columns != previousColumns;
        }

        private ViewGroup.LayoutParams createTileParams() {
            return new ViewGroup.LayoutParams(cellWidth, cellHeight);
        }

        @Override
        protected int getTileX(int index) {
            // With cellWidth 100 and margin 80, index 2 starts at paddingStart + 360.
            return getPaddingStart() + index * (cellWidth + cellMarginHorizontal);
        }

        @Override
        public boolean updateTileSize() {
            // Cells are square, with both sides taken from one dimension.
            cellHeight = cellWidth = mContext.getResources().getDimensionPixelSize(R.dimen.qs_tile_bg_size);
            return false;
        }

        @Override
        protected void addTile(TileHolder.TileRecord tile) {
            addView(tile.tileView, getChildCount(), createTileParams());
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            updateTileSize();
        }

        @Override
        public void onFinishInflate() {
            updateTileSize();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Columns are computed here because they need the measured width. Tiles at index
            // columns and beyond are set GONE, so only one full row shows.
            updateColumns();

            for (int i = 0; i < records.size(); i++) {
                TileHolder.TileRecord record = records.get(i);
                record.tileView.setVisibility(i < columns ? View.VISIBLE : View.GONE);
            }
            layoutTileRecords(columns);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (TileHolder.TileRecord record : records) {
                // Tiles hidden by the previous layout pass are skipped. The others are measured at
                // exactly the cell size.
                if (record.tileView.getVisibility() == GONE) {
                    continue;
                }
                record.tileView.measure(
                        BaseTileLayout.exactly(cellWidth), BaseTileLayout.exactly(cellHeight));
            }
            // The grid is one cell tall, or zero if cellHeight is negative, and takes the full
            // width it is offered.
            int height = cellHeight;
            if (cellHeight < 0) {
                height = 0;
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
