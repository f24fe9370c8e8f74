/*
 * Orders items ascending by displayed time string; the trash listing reverses the result.
 */
package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

class TrashDateComparator : Comparator<MemoItem> {
    override fun compare(a:MemoItem, b:MemoItem): Int = compareValues(a.time, b.time)
}
