package com.torvenia.photo.tag;

/**
 * Receives a tag or remove event at point x, y.
 */
public abstract interface CoordinateListener
{
  public abstract void onTag(float x, float y);

  public abstract void onRemove(float x, float y);
}
