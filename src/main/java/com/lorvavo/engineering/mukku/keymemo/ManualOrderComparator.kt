/*
 * Orders memo items ascending by manual sort key, used for sortOrder 5.
 */
package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

class ManualOrderComparator: Comparator<MemoItem> {
    override fun compare(a: MemoItem, b:MemoItem): Int = compareValues(a.sort, b.sort)
}
