package com.hikvision.automobile.utils;

import com.hikvision.automobile.model.GridItemModel;

import java.util.Comparator;

/**
 * Orders album items newest first, so the items of one day stay together.
 */
public class YMComparator implements Comparator<GridItemModel> {

    @Override
    public int compare(GridItemModel lhs, GridItemModel rhs) {
        return Long.compare(rhs.getTime(), lhs.getTime());
    }
}
