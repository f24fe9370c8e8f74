package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

/**
 * Ascending by timeStamp string; the caller reverses the result for descending order.
 */
class TimeStampDescComparator: Comparator<MemoItem> {
    override fun compare(a: MemoItem, b: MemoItem): Int = compareValues(a.timeStamp, b.timeStamp)
}
