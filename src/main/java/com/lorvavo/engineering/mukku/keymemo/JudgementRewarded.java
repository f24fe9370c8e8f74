/*
 * Checks whether a stored "yyyy-MM-dd" reward deadline is still later than the current day.
 */
package com.lorvavo.engineering.mukku.keymemo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class JudgementRewarded {
    public final boolean isRewarded(String rewardDay) {
        try {
            boolean result;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            //現在の日付取得
            Date today = format.parse(format.format(new Date()));
            //報酬の期限
            Date lastDay = format.parse(rewardDay);
            today.toString();
            lastDay.toString();
            // before is strict. A deadline saved seven days ahead gives true on the saving day and
            // the six after it, then false from the deadline day on.
            boolean flag = today.before(lastDay);
            String.valueOf(flag);

            if (flag) {
                result = true;
            }
            else{
                result = false;
            }
            return result;
        } catch (ParseException e) {
            // An unparseable deadline reaches the caller as the original ParseException, left
            // undeclared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
