/*
 * Orders ascending by title; ListActivity reverses the sorted list for descending order.
 */
package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

class NameDescComparator: Comparator<MemoItem> {
    override fun compare(a: MemoItem, b: MemoItem): Int = compareValues(a.title, b.title)
}
