package com.dallalor.android.source;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and shut with their child rows sliding and fading
 * in or out. Its adapter supplies the rows through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final long ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    /**
     * Expands the group, then slides its child rows in from under the group row once they are
     * laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        boolean expanded = expandGroup(groupPos);
        post(() -> {
            for (View row : visibleChildRows(groupPos)) {
                row.setAlpha(0f);
                row.setTranslationY(-row.getHeight());
                row.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION);
            }
        });
        return expanded;
    }

    /**
     * Slides the group's visible child rows out, then collapses the group. A group with no rows on
     * screen collapses at once.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        final List<View> rows = visibleChildRows(groupPos);
        if (rows.isEmpty()) {
            return collapseGroup(groupPos);
        }
        for (int i = 0; i < rows.size(); i++) {
            final View row = rows.get(i);
            final boolean last = i == rows.size() - 1;
            row.animate().alpha(0f).translationY(-row.getHeight()).setDuration(ANIMATION_DURATION).withEndAction(() -> {
                if (last) {
                    // The rows are recycled, so they get their resting state back first.
                    for (View r : rows) {
                        r.setAlpha(1f);
                        r.setTranslationY(0f);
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

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
