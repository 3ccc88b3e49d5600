/*
 * ImageZoomView calls this to add a tag at a touch or remove one by index.
 */
package com.torvenia.photo.tag;

public interface TagListener
{
  public void addTag(float x, float y);

  public void removeTag(int position, String name);
}
