/*
 * Stand-in for StickyGridHeadersGridView of the changed StickyGridHeaders library the app uses: a
 * GridView that, given a StickyGridHeadersSimpleAdapter, shows each section's header on a row of
 * its own (as wide as the grid) before the section's items, each section starting on a new row.
 * Item clicks report the position in the app's adapter. As a Pullable it lets a
 * PullToRefreshLayout pull it down at its top and up at its bottom while setCanPullDown /
 * setCanPullUp allow (both true at first). The column count is android:numColumns (auto_fit
 * counts as one column).
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersGridView extends GridView implements Pullable {
    /**
     * A cell that only completes a row.
     */
    private static final int FILLER = Integer.MIN_VALUE;

    // set from the super constructor, so without initializers
    private int columns;
    private SectionAdapter sections;
    private boolean canPullDown = true;
    private boolean canPullUp = true;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    @Override
    public boolean canPullDown() {
        return canPullDown && !canScrollVertically(-1);
    }

    @Override
    public boolean canPullUp() {
        return canPullUp && !canScrollVertically(1);
    }

    @Override
    public void setNumColumns(int numColumns) {
        columns = Math.max(1, numColumns);
        super.setNumColumns(columns);
        if (sections != null) {
            sections.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sections = adapter instanceof StickyGridHeadersSimpleAdapter
                ? new SectionAdapter((StickyGridHeadersSimpleAdapter) adapter) : null;
        super.setAdapter(sections != null ? sections : adapter);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (sections != null) {
            position = sections.cells.get(position);
            if (position < 0) {
                return false;
            }
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * Lays the app's adapter out in cells: per section a header cell and fillers to the end of
     * its row, then the items and fillers to the end of their last row. A cell holds the item's
     * position, -(position + 1) for the header of the section starting at that item, or FILLER.
     */
    private class SectionAdapter extends BaseAdapter {
        private final StickyGridHeadersSimpleAdapter adapter;
        private final List<Integer> cells = new ArrayList<>();
        private View rowStart;

        SectionAdapter(StickyGridHeadersSimpleAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
            build();
        }

        private void build() {
            cells.clear();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                    fillRow();
                    cells.add(-(i + 1));
                    fillRow();
                }
                cells.add(i);
            }
            fillRow();
        }

        private void fillRow() {
            while (cells.size() % columns != 0) {
                cells.add(FILLER);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            build();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            int item = cells.get(position);
            return item >= 0 ? adapter.getItem(item) : null;
        }

        @Override
        public long getItemId(int position) {
            int item = cells.get(position);
            return item >= 0 ? adapter.getItemId(item) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int item = cells.get(position);
            return item >= 0 && adapter.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int item = cells.get(position);
            if (item >= 0) {
                return adapter.getItemViewType(item);
            }
            return adapter.getViewTypeCount() + (item == FILLER ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = cells.get(position);
            View view;
            if (item >= 0) {
                view = adapter.getView(item, convertView, parent);
            } else if (item == FILLER) {
                view = convertView != null ? convertView : new Filler(getContext());
                ((Filler) view).rowStart = rowStart;
                // measured again when reused
                view.forceLayout();
            } else {
                HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
                View header = adapter.getHeaderView(-item - 1, cell.getChildAt(0), cell);
                if (header != cell.getChildAt(0)) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                view = cell;
            }
            // a row's cells are made from left to right, its first one before the fillers
            if (position % columns == 0) {
                rowStart = view;
            }
            return view;
        }
    }

    /**
     * Holds a header and spans the grid's width: GridView lays a cell out at its measured width.
     */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, MeasureSpec.getSize(widthMeasureSpec)),
                    MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the first cell of its row, so the next row starts below that one.
     */
    private static class Filler extends View {
        View rowStart;

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    rowStart != null ? rowStart.getMeasuredHeight() : 0);
        }
    }
}
