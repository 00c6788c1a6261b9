package com.dallalor.android.source;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and shut with their child rows growing and fading
 * in or shrinking and fading out. Its adapter supplies the rows through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final long ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * Expands the group; its child rows fade and grow in as the list lays them out.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        if (adapter != null && !isGroupExpanded(groupPos)) {
            adapter.expandingGroup = groupPos;
        }
        return expandGroup(groupPos);
    }

    /**
     * Shrinks and fades the group's visible child rows, then collapses the group. A group with no
     * rows on screen collapses at once.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        final List<View> rows = visibleChildRows(groupPos);
        if (rows.isEmpty()) {
            return collapseGroup(groupPos);
        }
        for (int i = 0; i < rows.size(); i++) {
            final View row = rows.get(i);
            final boolean last = i == rows.size() - 1;
            row.setPivotY(0f);
            row.animate().alpha(0f).scaleY(0f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
                if (last) {
                    // The rows are recycled, so they get their resting state back first.
                    for (View r : rows) {
                        r.setAlpha(1f);
                        r.setScaleY(1f);
                    }
                    collapseGroup(groupPos);
                }
            });
        }
        return true;
    }

    private List<View> visibleChildRows(int groupPos) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
                rows.add(getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Child rows come from getRealChildView and getRealChildrenCount.
     */
    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private int expandingGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == expandingGroup) {
                row.setAlpha(0f);
                row.setScaleY(0f);
                row.setPivotY(0f);
                row.animate().alpha(1f).scaleY(1f).setDuration(ANIMATION_DURATION);
                if (isLastChild) {
                    expandingGroup = -1;
                }
            }
            return row;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
