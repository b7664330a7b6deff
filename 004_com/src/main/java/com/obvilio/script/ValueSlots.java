/*
 * Keeps five int slots whatever capacity is asked for; set ignores indexes of 5 and above, and get
 * returns -1 outside 0 to 4.
 */
package com.obvilio.script;

public final class ValueSlots
{
  private int[] values;

  public ValueSlots(int capacity)
  {
    this.values = new int[5];
  }

  public final void set(int index, int data)
  {
    if (index < 5)
      this.values[index] = data;
  }

  public final int get(int index)
  {
    int nValue = -1;
    if ((index >= 0) && (index < 5))
      nValue = this.values[index];
    return nValue;
  }
}
