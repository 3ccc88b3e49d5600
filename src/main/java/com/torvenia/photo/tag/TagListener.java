package com.torvenia.photo.tag;

public abstract interface TagListener
{
  public abstract void addTag(float x, float y);

  /**
   * position is the index in the view's tag list; name is that tag's username.
   */
  public abstract void removeTag(int position, String name);
}
