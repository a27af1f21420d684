/*
 * A Spinner that also calls a separately registered listener on every setSelection(int), even when
 * the position does not change.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner {
  OnItemSelectedListener listener;

  public MySpinner(Context context,AttributeSet attrs) {
    super(context,attrs);
    return;
  }

  @Override
  public void setSelection(int position) {
    super.setSelection(position);
    // The extra listener gets null parent and view and id 0, so it may rely only on the position.
    if (listener != null)
      listener.onItemSelected(null,null,position,0);
    return;
  }

  public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
  this.listener = listener;
  return;
  }
}
