/*
 * Orders items ascending by sort key, so saveFilesSize finds the largest last.
 */
package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

class SortValueComparator : Comparator<MemoItem> {
    override fun compare(a:MemoItem, b:MemoItem): Int = compareValues(a.sort, b.sort)
}
