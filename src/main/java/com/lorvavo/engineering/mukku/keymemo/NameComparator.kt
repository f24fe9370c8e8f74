/*
 * Orders memo items ascending by displayed title, compared as plain strings.
 */
package com.lorvavo.engineering.mukku.keymemo

import java.util.Comparator

class NameComparator: Comparator<MemoItem> {
    override fun compare(a: MemoItem, b: MemoItem): Int = compareValues(a.title, b.title)
}
