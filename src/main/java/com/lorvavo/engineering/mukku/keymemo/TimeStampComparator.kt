package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

/**
 * Orders by the timeStamp string; all directories share one marker value.
 */
class TimeStampComparator: Comparator<MemoItem> {
    override fun compare(a: MemoItem, b: MemoItem): Int = compareValues(a.timeStamp, b.timeStamp)
}
