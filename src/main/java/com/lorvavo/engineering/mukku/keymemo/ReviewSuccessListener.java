/*
 * Shared success callback for the launched review flow; its empty body means completion triggers
 * no follow-up action.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.android.play.core.tasks.OnSuccessListener;

final class ReviewSuccessListener implements OnSuccessListener<Void>{

  public final static ReviewSuccessListener instance = new ReviewSuccessListener();

  @Override
  public final void onSuccess(Void result) {
  }
}
