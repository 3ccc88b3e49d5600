/*
 * Callbacks that receive an x, y position for tagging or for removing a tag.
 */
package com.torvenia.photo.tag;

public interface CoordinateListener
{
  public void onTag(float x, float y);

  public void onRemove(float x, float y);
}
