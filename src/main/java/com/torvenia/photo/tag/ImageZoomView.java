/*
 * Shows a downsampled photo, zoomed and panned by a shared ZoomState, with labelled name tags
 * drawn over it. setImage decodes the file and fits the AspectQuotient, and onLayout refits it on
 * resize. Changes to the observed ZoomState arrive in update(), which repaints. onDraw works out
 * the visible bitmap region (mRectSrc) and the screen area it fills (mRectDst), then draws tag
 * labels and a hint. The touch handlers and addNewTag read the mRectDst of the last draw, so they
 * expect at least one draw to have happened; tags round-trip through JSON via loadPhotoTags and
 * savePhotoTags.
 */
package com.torvenia.photo.tag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.torvenia.facebook.FacebookPhotoTagItem;
import com.torvenia.iloaderlite.R;
import com.torvenia.photo.util.AspectQuotient;
import com.torvenia.photo.util.ZoomState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageZoomView extends View
  implements Observer
{
  /**
   * Null until setImage succeeds, and onDraw draws nothing while it is null.
   */
  private Bitmap mBitmap;
  /**
   * Source of pan and zoom; this view observes it so that every change triggers a repaint.
   */
  private ZoomState mState;
  private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint mPaintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint mTextPaint = new TextPaint();
  private final TextPaint mTextHintPaint = new TextPaint();
  private final Paint mHintPaintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * mRectSrc is the bitmap region shown; mRectDst is the on-screen area it fills, and it also
   * serves as the drawn-image bounds for touch and tag placement.
   */
  private final Rect mRectSrc = new Rect();
  private final Rect mRectDst = new Rect();
  private final AspectQuotient mAspectQuotient = new AspectQuotient();
  private Context mContext;
  /**
   * Tags in draw order; an index here is the position passed to TagListener.removeTag and
   * removeTag(int).
   */
  private ArrayList<FacebookPhotoTagItem> mTagItem = new ArrayList<>();
  /**
   * Must be set before onAddTag or onRemoveTag gets a touch on the image, since both call it
   * without a null check.
   */
  private TagListener mTagListener = null;
  /**
   * Set by redrawTags during each draw: true only while there are no tags.
   */
  private boolean showTagHint = true;
  private int textHintColor;
  private int textHintBackgroundColor;

  public ImageZoomView(Context context, AttributeSet attrs)
  {
	  super(context, attrs);
	  this.mContext = context;
	  // Hint text defaults to black on dark gray; recycle releases the TypedArray once the colors
	  // are read.
	  TypedArray a = this.mContext.obtainStyledAttributes(attrs, R.styleable.ImageZoomView);
	  this.textHintColor = a.getColor(R.styleable.ImageZoomView_hintTextColor, Color.BLACK);
	  this.textHintBackgroundColor = a.getColor(R.styleable.ImageZoomView_hintBackgroundColor, Color.DKGRAY);
	  a.recycle();
  }

  public void setImage(String image_path)
  {
	  // A failed load returns null, so the previous image is dropped and onDraw stops drawing.
	  this.mBitmap = loadBitmap(image_path);
	  if (this.mBitmap != null)
	  {
		  // Before layout the view size may be 0; onLayout recomputes the quotient with real
		  // bounds.
		  this.mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), this.mBitmap.getWidth(), this.mBitmap.getHeight());
		  this.mAspectQuotient.notifyObservers();
		  invalidate();
	  }
  }

  public void setJSONTags(String tag_json)
  {
	  // A null or empty string leaves the current tags unchanged.
	  loadPhotoTags(tag_json);
	  invalidate();
  }

  public Bitmap getImage()
  {
	  return this.mBitmap;
  }

  public void setZoomState(ZoomState state)
  {
	  // Detach from the old state so it stops repainting this view.
	  if (this.mState != null)
	  {
		  this.mState.deleteObserver(this);
	  }

	  this.mState = state;
	  // state must be non-null here.
	  this.mState.addObserver(this);
	  invalidate();
  }

  public AspectQuotient getAspectQuotient()
  {
	  return this.mAspectQuotient;
  }

  protected void onDraw(Canvas canvas) {
	  if ((this.mBitmap == null) || (this.mState == null)) {
		  return;
	  }

	  float aspectQuotient = this.mAspectQuotient.get();
	  int viewWidth = getWidth();
	  int viewHeight = getHeight();
	  int bitmapWidth = this.mBitmap.getWidth();
	  int bitmapHeight = this.mBitmap.getHeight();
	  float panX = this.mState.getPanX();
	  float panY = this.mState.getPanY();
	  // Converts the state's zoom to screen pixels per bitmap pixel, e.g. a 480-wide view, a
	  // 960-wide bitmap and zoom 1 give zoomX 0.5.
	  float zoomX = this.mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
	  float zoomY = this.mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

	  // Centers the source rect on the pan point, given as fractions of bitmap size: with panX 0.5
	  // and the numbers above, left = 480 - 480/(2*0.5) = 0 and right = 0 + 480/0.5 = 960.
	  this.mRectSrc.left = ((int)(panX * bitmapWidth - viewWidth / (2.0F * zoomX)));
	  this.mRectSrc.top = ((int)(panY * bitmapHeight - viewHeight / (2.0F * zoomY)));
	  this.mRectSrc.right = ((int)(this.mRectSrc.left + viewWidth / zoomX));
	  this.mRectSrc.bottom = ((int)(this.mRectSrc.top + viewHeight / zoomY));
	  // The canvas and touches are in the view's own coordinates, whatever its place in the parent.
	  this.mRectDst.left = 0;
	  this.mRectDst.top = 0;
	  this.mRectDst.right = viewWidth;
	  this.mRectDst.bottom = viewHeight;

	  // Where the source rect overhangs the bitmap, clamp it and shrink the destination by the
	  // overhang times zoom so the image is not stretched, e.g. left -100 at zoom 2 moves dst.left
	  // to 200.
	  if (this.mRectSrc.left < 0) {
		  this.mRectDst.left = ((int)(this.mRectDst.left + -this.mRectSrc.left * zoomX));
		  this.mRectSrc.left = 0;
	  }
	  if (this.mRectSrc.right > bitmapWidth) {
		  this.mRectDst.right = ((int)(this.mRectDst.right - (this.mRectSrc.right - bitmapWidth) * zoomX));
		  this.mRectSrc.right = bitmapWidth;
	  }
	  if (this.mRectSrc.top < 0) {
		  this.mRectDst.top = ((int)(this.mRectDst.top + -this.mRectSrc.top * zoomY));
		  this.mRectSrc.top = 0;
	  }
	  if (this.mRectSrc.bottom > bitmapHeight) {
		  this.mRectDst.bottom = ((int)(this.mRectDst.bottom - (this.mRectSrc.bottom - bitmapHeight) * zoomY));
		  this.mRectSrc.bottom = bitmapHeight;
	  }

	  canvas.drawBitmap(this.mBitmap, this.mRectSrc, this.mRectDst, this.mPaint);

	  // Tags are drawn after the bitmap so they sit on top, and the hint is drawn last, after
	  // redrawTags has updated showTagHint.
	  redrawTags(canvas, zoomX, zoomY, panX, panY);
	  drawTagHint(canvas, zoomX, zoomY, panX, panY);
  }

  /**
   * Returns the index of the first tag whose clickable rect contains the point, edges included,
   * else -1; the rects are in view pixels, as set by redrawTags.
   */
  private int findTagAt(float x, float y) {
	  if (this.mTagItem.size() > 0) {
		  for (int i = 0; i < this.mTagItem.size(); i++) {
			  if (this.mTagItem.get(i).hasClickableRect()) {
				  float rL = this.mTagItem.get(i).getCoordinateLeft();
				  float rT = this.mTagItem.get(i).getCoordinateTop();
				  float rR = this.mTagItem.get(i).getCoordinateRight();
				  float rB = this.mTagItem.get(i).getCoordinateBottom();

				  if ((y < rT) || (y > rB) || (x < rL) || (x > rR)) {
					  continue;
				  }
				  return i;
			  }
		  }
	  }

	  return -1;
  }

  public void onRemoveTag(float x, float y)
  {
	  // Only touches inside the drawn image area are handled; any other touch just repaints.
	  if ((y >= this.mRectDst.top) && (y <= this.mRectDst.bottom) && (x >= this.mRectDst.left) && (x <= this.mRectDst.right)) {
		  int pos = findTagAt(x, y);

		  if (pos > -1)
			  this.mTagListener.removeTag(pos, this.mTagItem.get(pos).getUsername());
	  }
	  invalidate();
  }

  public void onAddTag(float x, float y)
  {
	  if ((y >= this.mRectDst.top) && (y <= this.mRectDst.bottom) && (x >= this.mRectDst.left) && (x <= this.mRectDst.right)) {
		  int pos = findTagAt(x, y);

		  // A press on an existing tag asks for its removal instead of adding a tag.
		  if (pos > -1)
			  this.mTagListener.removeTag(pos, this.mTagItem.get(pos).getUsername());
		  else {
			  this.mTagListener.addTag(x, y);
		  }
	  }
	  invalidate();
  }

  public boolean addNewTag(String name, String id, float touchX, float touchY)
  {
	  // drawX/drawY are percentages of the drawn image size measured from the view origin, while
	  // tagX/tagY are measured from the image's own top-left; e.g. dst left 40, right 440, touchX
	  // 240 gives drawX 60 and tagX 50.
	  int drawX = (int)(touchX / (this.mRectDst.right - this.mRectDst.left) * 100.0F);
	  int drawY = (int)(touchY / (this.mRectDst.bottom - this.mRectDst.top) * 100.0F);
	  int tagX = (int)((touchX - this.mRectDst.left) / (this.mRectDst.right - this.mRectDst.left) * 100.0F);
	  int tagY = (int)((touchY - this.mRectDst.top) / (this.mRectDst.bottom - this.mRectDst.top) * 100.0F);

	  // A user id already tagged is rejected with false and nothing is added.
	  for (int i = 0; i < this.mTagItem.size(); i++)
	  {
		  if (!this.mTagItem.get(i).getUserId().equals(id))
			  continue;
		  return false;
	  }

	  this.mTagItem.add(new FacebookPhotoTagItem(name, id, tagX, tagY, drawX, drawY));

	  return true;
  }

  /**
   * Positions outside the list are ignored.
   */
  public void removeTag(int position) {
	  try {
		  this.mTagItem.remove(position);
	  } catch (IndexOutOfBoundsException e) {
	  }
  }

  private void loadPhotoTags(String tag_json) {
	  if ((tag_json != null) && (tag_json.length() > 0)) {
		  // The old list is replaced before parsing, so a JSONException partway keeps only the
		  // entries read before it.
		  this.mTagItem = new ArrayList<>();
		  try {
			  JSONObject json = new JSONObject(tag_json);
			  JSONArray items = new JSONArray(json.getString("data"));

			  for (int i = 0; i < items.length(); i++) {
				  JSONObject c = items.getJSONObject(i);

				  // Entries whose name is null are skipped.
				  if (c.isNull("name"))
					  continue;
				  // getDouble also accepts the quoted numbers that savePhotoTags writes.
				  this.mTagItem.add(new FacebookPhotoTagItem(c.getString("name"), c
						  .getString("id"), 
						  (float)c.getDouble("x"), 
						  (float)c.getDouble("y"), 
						  (float)c.getDouble("drawX"), 
						  (float)c.getDouble("drawY")));
			  }
		  }
		  catch (JSONException e)
		  {
		  }
	  }
  }

  /**
   * Builds the JSON text by concatenation; id and name are escaped with JSONObject.quote, and the
   * numbers are written as quoted strings.
   */
  public String savePhotoTags()
  {
	  String output = "";

	  // With no tags the result is an empty string, which loadPhotoTags ignores.
	  if (this.mTagItem.size() > 0) {
		  output = "{\"data\": [";
		  for (int i = 0; i < this.mTagItem.size(); i++) {
			  output = output + "{";

			  output = output + "\"id\": " + 
					  JSONObject.quote(this.mTagItem.get(i).getUserId()) + 
					  ",";
			  output = output + "\"name\": " + 
					  JSONObject.quote(this.mTagItem.get(i).getUsername()) + 
					  ",";
			  output = output + "\"x\": \"" + 
					  this.mTagItem.get(i).getTagX() + 
					  "\",";
			  output = output + "\"y\": \"" + 
					  this.mTagItem.get(i).getTagY() + 
					  "\",";
			  output = output + "\"drawX\": \"" + 
					  this.mTagItem.get(i).getDrawX() + 
					  "\",";
			  output = output + "\"drawY\": \"" + 
					  this.mTagItem.get(i).getDrawY() + 
					  "\"";

			  output = output + "}";

			  // A comma goes between items but not after the last one.
			  if (this.mTagItem.size() - i > 1) {
				  output = output + ",";
			  }
		  }
		  output = output + "]}";
	  }
	  return output;
  }

  public void drawTagHint(Canvas c, float zoomX, float zoomY, float panX, float panY) {
	  // The box is centered horizontally at the top of the canvas, from y 0 to 36, with the text
	  // baseline at 24.
	  if (this.showTagHint) {
		  float scale = getResources().getDisplayMetrics().density;
		  String text = "Press & hold on the image to add tag";
		  this.mTextHintPaint.setColor(this.textHintColor);
		  this.mTextHintPaint.setTypeface(Typeface.DEFAULT_BOLD);
		  this.mTextHintPaint.setAntiAlias(true);
		  // Text size 13 scaled by screen density, e.g. 26 px at density 2.
		  this.mTextHintPaint.setTextSize(13.0F * scale);

		  float width = this.mTextHintPaint.measureText(text) + 5.0F;

		  int newX = (int)(c.getWidth() - width) / 2;
		  int newY = 24;
		  this.mHintPaintRect.setColor(this.textHintBackgroundColor);

		  RectF rect = new RectF(newX - 12, 0, newX + width + 7.0F, 36);
		  c.drawRoundRect(rect, 5.0F, 5.0F, this.mHintPaintRect);
		  c.drawText(text, newX, newY, this.mTextHintPaint);
	  }
  }

  public void redrawTags(Canvas c, float zoomX, float zoomY, float panX, float panY) {
	  if (this.mTagItem.size() > 0) {
		  // This runs in onDraw before drawTagHint, so the hint disappears in the same frame the
		  // first tag is drawn.
		  this.showTagHint = false;

		  float scale = getResources().getDisplayMetrics().density;

		  for (int i = 0; i < this.mTagItem.size(); i++) {
			  float x = this.mTagItem.get(i).getDrawX();
			  float y = this.mTagItem.get(i).getDrawY();
			  String name = this.mTagItem.get(i).getUsername();

			  this.mTextPaint.setColor(Color.WHITE);
			  this.mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			  this.mTextPaint.setAntiAlias(true);
			  this.mTextPaint.setTextSize(13.0F * scale);

			  float width = this.mTextPaint.measureText(name) + 5.0F;

			  // Centers the label on drawX percent of the drawn image width, baseline at drawY
			  // percent of its height; e.g. width 400, drawX 60, label width 80 gives newX 200.
			  int newX = (int)((this.mRectDst.right - this.mRectDst.left) * x / 100.0F) - (int)(width / 2.0F);
			  int newY = (int)((this.mRectDst.bottom - this.mRectDst.top) * y / 100.0F);
			  this.mPaintRect.setARGB(200, 75, 75, 75);
			  // The background extends 12 px left, 7 px right, 24 px above and 12 px below the
			  // baseline.
			  RectF rect = new RectF(newX - 12, newY - 24, newX + width + 7.0F, newY + 12);
			  c.drawRoundRect(rect, 5.0F, 5.0F, this.mPaintRect);
			  c.drawText(name, newX, newY, this.mTextPaint);

			  // A tag that already reports a clickable rect keeps its earlier hit box, even if
			  // mRectDst changes later.
			  if (this.mTagItem.get(i).hasClickableRect()) {
				  continue;
			  }
			  // The hit box sits just inside the drawn background: 10 px left, 22 px above, 10 px
			  // below.
			  this.mTagItem.get(i).setCoordinateLeft(newX - 10);
			  this.mTagItem.get(i).setCoordinateTop(newY - 22);
			  this.mTagItem.get(i).setCoordinateRight(newX + width + 5.0F);

			  this.mTagItem.get(i).setCoordinateBottom(newY + 10);
		  }
	  }
	  else this.showTagHint = true;
  }

  public void setAddTagListener(TagListener listener) {
	  this.mTagListener = listener;
  }

  private Bitmap loadBitmap(String image_path) {
	  int IMAGE_MAX_SIZE = 480;

	  try
	  {
		  BitmapFactory.Options o = new BitmapFactory.Options();
		  // The first pass reads only the image size, allocating no pixels.
		  o.inJustDecodeBounds = true;
		  InputStream s = new FileInputStream(image_path);
		  BitmapFactory.decodeStream(s, null, o);
		  s.close();

		  int scale = 1;
		  // Picks a power-of-two sample size so the longer side ends up at most 480: a 2000 px
		  // side gives ceil(log(0.24)/log(0.5)) = 3, scale 8, 250 px; exactly 480 gives scale 1.
		  if ((o.outHeight >= IMAGE_MAX_SIZE) || (o.outWidth >= IMAGE_MAX_SIZE)) {
			  scale = 
					  (int)Math.pow(
					  2.0D, 
					  (int)Math.ceil(Math.log((double) IMAGE_MAX_SIZE / 
					  Math.max(o.outHeight, 
					  o.outWidth)) / 
					  Math.log(0.5D)));
		  }

		  BitmapFactory.Options o2 = new BitmapFactory.Options();
		  o2.inTempStorage = new byte[16384];
		  o2.inSampleSize = scale;
		  // RGB_565 stores two bytes per pixel and no alpha.
		  o2.inPreferredConfig = Bitmap.Config.RGB_565;
		  o2.inPurgeable = true;     
		  o2.inInputShareable = true;
		  // Sets the field directly as well as returning it; on IOException or OutOfMemoryError
		  // the method returns null after requesting garbage collection.
		  mBitmap = BitmapFactory.decodeFile(image_path, o2);
		  return this.mBitmap; } catch (IOException e) {
			  e.printStackTrace(); } catch (OutOfMemoryError e) {
				  System.gc();
				  e.printStackTrace();
			  }

			  return null;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
	  super.onLayout(changed, left, top, right, bottom);
	  if (this.mBitmap == null) {
		  return;
	  }
	  // Refits the aspect quotient to the new view size so that observers of it can adjust.
	  this.mAspectQuotient.updateAspectQuotient(right - left, bottom - top, this.mBitmap.getWidth(), this.mBitmap.getHeight());
	  this.mAspectQuotient.notifyObservers();
  }

  /**
   * Observer callback for the ZoomState: any change just schedules a redraw.
   */
  public void update(Observable observable, Object data) {
	  invalidate();
  }
}
