/*
 * A GridLayoutManager that, once attached to a RecyclerView, may raise its column count to suit
 * the view's width. The count set by callers is kept in spanCount as the base, and each fitted
 * count is passed only to the superclass. If the view has no width yet, a one-shot global layout
 * listener repeats the calculation after layout.
 */
package com.ixlerel.dev28802.app918679;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /** The default count set by callers; a count fitted to the width goes to GridLayoutManager only. */
  protected int spanCount;
  /**
   * Held weakly so the manager does not keep a detached view alive; it is cleared on detach.
   */
  protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }

  /**
   * Tries counts from the default up to the default plus 8, never fewer than the default, and
   * stops once the gap starts growing. Example: width 2400, reference 1200, default 2, so the
   * target is 600. The gaps are 600, 200, 0, then 120 for 5 columns, so it returns 4.
   */
  protected final int computeSpanCount(int defaultSpanCount)
  {
    RecyclerView view = this.recyclerView.get();
    if (view == null)
      return defaultSpanCount;
    if (view.getWidth() == 0)
    {
      // The listener removes itself on its first callback, then repeats this calculation.
      view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(view));
      return defaultSpanCount;
    }
    Context context = view.getContext();
    if (ThemeUtils.shouldAdaptColumns(context))
    {
      // Picks the span count whose column width is closest to the reference column width.
      int width = view.getWidth();
      int targetColumnWidth = ThemeUtils.getReferenceWidth(context) / defaultSpanCount;
      int bestDifference = Integer.MAX_VALUE;
      int bestSpanCount = defaultSpanCount;
      int previousDifference = Integer.MAX_VALUE;
      int step = 0;
      while (step < 9)
      {
        int candidate = defaultSpanCount + step;
        int difference = Math.abs(width / candidate - targetColumnWidth);
        if (difference < bestDifference)
        {
          bestSpanCount = candidate;
          bestDifference = difference;
        }
        else if (difference > previousDifference)
        {
          return bestSpanCount;
        }
        step++;
        previousDifference = difference;
      }
      return bestSpanCount;
    }
    return defaultSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    this.recyclerView = new WeakReference<>(view);
    // The superclass setter is called directly so the fitted count does not overwrite the caller's
    // base count.
    super.setSpanCount(computeSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerView = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class LayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public LayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // removeGlobalOnLayoutListener is the name of this method before API 16.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
