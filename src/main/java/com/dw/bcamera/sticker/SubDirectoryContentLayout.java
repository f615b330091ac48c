/*
 * Shows one sticker directory's items as swipeable pages of a four-column grid, with an Indicator
 * marking the current page. setData stores the content, releases the image loaders of cached
 * pages, then creates or refreshes MyPagerAdapter. The adapter cuts the list into pages of twelve
 * and caches each page's FixedGridView in gridViewList1 by position, so instantiateItem can reuse
 * it. Each page loads thumbnails through its own ImageLoader, whose callback reaches updateThumb
 * on the UI thread. Taps on an item pass its ThemeDataNew to the registered
 * OnGridItemClickListener.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.Indicator;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sticker_sub_dir_content)
public class SubDirectoryContentLayout extends RelativeLayout {

	private static final String TAG = SubDirectoryContentLayout.class
			.getSimpleName();
	@ViewById(R.id.content_indicator)
	Indicator indicator;

	@ViewById(R.id.sub_dir_vp)
	ViewPager viewPager;

	private List<FixedGridView> gridViewList = new ArrayList<FixedGridView>();
	private List<GridFlowLayout> gridFlowList = new ArrayList<GridFlowLayout>();
	private MyPagerAdapter pagerAdapter;

	/**
	 * Equals PAGE_COLUMN times PAGE_ROW, 4 by 3, so a full page fills the grid.
	 */
	public static final int MAX_COUNT_PER_PAGE = 12;
	public static final int PAGE_COLUMN = 4;
	public static final int PAGE_ROW = 3;

	private StickerAddActivity.ListItemContent content;
	private OnGridItemClickListener mListener;
	public interface OnGridItemClickListener {
		public void onGridItemClicked(ThemeDataNew stickerData);
	}

	public void setOnGridItemClickListener(OnGridItemClickListener l) {
		mListener = l;
	}

	public SubDirectoryContentLayout(Context context) {
		super(context);
	}

	/**
	 * Runs once the annotated views are bound; the indicator's margin and the page listener must
	 * be set before any paging happens.
	 */
	@AfterViews
	void initUI() {
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) indicator
				.getLayoutParams();
		lParams.bottomMargin = ScaleUtils.scale(30);
		indicator.setLayoutParams(lParams);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	
	/**
	 * Must be called after the views are bound, since initViewPager uses viewPager and indicator;
	 * content.dir.stickerDataList supplies the items.
	 */
	public void setData(StickerAddActivity.ListItemContent content) {
		this.content = content;
		releaseGridViewList();
		initViewPager();

	}

	/**
	 * Frees only the loaders and keeps the page views cached, so instantiateItem can reuse them
	 * with the new data.
	 */
	private void releaseGridViewList() {
		if (gridViewList1 != null && gridViewList1.size() > 0) {
			for (int i = 0; i < gridViewList1.size(); i++) {
				FixedGridView fgv = gridViewList1.get(i);
				if (fgv != null && fgv.imageLoader != null) {
					fgv.imageLoader.release();
					System.gc();
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detaching, the cache is empty, so pages are built fresh the next time they are
		// needed.
		gridViewList1.clear();

	}

	/**
	 * The first call creates the adapter; later calls jump to page 0 without animation, swap the
	 * list and refresh, and the indicator is reset to the new page count each time.
	 */
	private void initViewPager() {
		if (pagerAdapter == null) {
			pagerAdapter = new MyPagerAdapter(getContext(),
					content.dir.stickerDataList);
			viewPager.setAdapter(pagerAdapter);
		} else {
			viewPager.setCurrentItem(0, false);
			pagerAdapter.setDatas(content.dir.stickerDataList);
			pagerAdapter.notifyDataSetChanged();
		}
		indicator.setPageCount(
				pagerAdapter.getCount(),
				R.drawable.sticker_sub_dir_indicator_focused,
				R.drawable.sticker_sub_dir_indicator_unfocused,
				ScaleUtils.scale(16));

	}

	@UiThread
	void updateThumb(FixedGridView fgv, Bitmap bitmap, int position) {

		if (fgv != null) {
			View view = null;
			int first = fgv.getFirstVisiblePosition();
			int count = fgv.getChildCount();
			if (position >= first && position < (first + count)) {
				view = fgv.getChildAt(position - first);
			}

			if (view != null) {
				StickerMoreGridItemLayout item = (StickerMoreGridItemLayout) view;
				item.itemImage.setImageBitmap(bitmap);
			}
		}

	}
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// onPageSelected can fire when indicator is null, so the check keeps the page change
			// from failing.
			if (indicator != null)
				indicator.setCurrentPage(position);
			
		}
	}

	/**
	 * Builds a flow of 180 by 180 items in list order, giving each one the loader's current
	 * thumbnail for its index; a null or empty list yields an empty layout.
	 */
	private GridFlowLayout createFlowLayout(List<ThemeDataNew> values) {
		GridFlowLayout flowLayout = new GridFlowLayout(getContext());
		if (values == null || values.isEmpty()) {
			return flowLayout;
		}
		for (int i = 0; i < values.size(); i++) {
			final ThemeDataNew sd = values.get(i);
			final StickerMoreGridItemLayout item = StickerMoreGridItemLayout_
					.build(getContext());
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onGridItemClicked(sd);
				}
			});

			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(180, 180);
			flowLayout.addView(item, lp);

			Bitmap bmp = flowLayout.imageLoader.getThumb(sd, i);
			item.itemImage.setImageBitmap(bmp);
		}
		return flowLayout;
	}

	/**
	 * Loaded bitmaps go to the child at the same index; null bitmaps and indexes outside the child
	 * range are ignored.
	 */
	class GridFlowLayout extends FlowLayout {

		private ImageLoader imageLoader;
		private ImageLoader.ImageLoadListener listener;

		public GridFlowLayout(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		public GridFlowLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public GridFlowLayout(Context context) {
			super(context);
			init();
		}

		private void init() {
			imageLoader = new ImageLoader(12);
			listener = new ImageLoader.ImageLoadListener() {

				@Override
				public void onImageLoaded(V2ResData data, Bitmap bitmap,
						int index) {
					if (bitmap == null) {
						return;
					}

					int cnt = getChildCount();
					if (index >= 0 && index < cnt) {
						StickerMoreGridItemLayout item = (StickerMoreGridItemLayout) getChildAt(index);
						if (item != null) {
							item.itemImage.setImageBitmap(bitmap);
						}
					}

				}
			};
			imageLoader.setImageLoadListener(listener);
		}

	}

	/**
	 * Caches page views by page position; entries stay after destroyItem and are cleared only on
	 * detach.
	 */
	private SparseArray<FixedGridView> gridViewList1 = new SparseArray<FixedGridView>();

	class MyPagerAdapter extends PagerAdapter {

		private List<ThemeDataNew> list;
		/**
		 * Stays -1 until setDatas records the page count from before a data swap, for use by
		 * getItemPosition.
		 */
		private int lastCount = -1;

		public MyPagerAdapter(Context context, List<ThemeDataNew> list) {
			this.list = list;
		}

		private void setDatas(List<ThemeDataNew> list) {
			lastCount = getCount();
			this.list = list;
		}

		/**
		 * Gives a page count of at least one for any non-null list. 5 items gives quotient 0 with
		 * no increment, so max yields 1. 12 gives 1. 13 gives 1 plus 1 for the remainder, so 2. A
		 * null list gives 0.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (list != null) {
				count = list.size() / MAX_COUNT_PER_PAGE;
				if (list.size() / MAX_COUNT_PER_PAGE != 0
						&& list.size() % MAX_COUNT_PER_PAGE > 0) {
					count++;
				}
				count = Math.max(count, 1);
			}
			
			return count;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Returns a subList view of the list. For 13 items and page 1, start is 12 and end 24 is
		 * clamped to 13, giving one item. An empty list clamps both ends to 0.
		 */
		private List<ThemeDataNew> trimSubList(int position) {
			int start = MAX_COUNT_PER_PAGE * position;
			int end = start + MAX_COUNT_PER_PAGE;

			int totalSize = list.size();
			if (start >= totalSize) {
				start = Math.max(0, totalSize - 1);
			}
			if (end >= totalSize) {
				end = totalSize;
			}
			return list.subList(start, end);
		}

		/**
		 * A cached page gets the new slice through its adapter, and any other page is built fresh;
		 * either way it is added to the container and recorded under its position.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			List<ThemeDataNew> values = trimSubList(position);
			FixedGridView fgv = null;
			if (gridViewList1 != null)
				fgv = gridViewList1.get(position);
			if (fgv != null) {
				StickerGridAdapter adapter = (StickerGridAdapter) fgv
						.getAdapter();
				if (adapter != null) {
					adapter.setData(values);
					adapter.notifyDataSetChanged();
				}
			} else
				fgv = createFixedGridPage(values);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			container.addView(fgv, lParams);
			gridViewList1.put(position, fgv);
			return fgv;
		}

		/**
		 * Frees the page's loader and removes it from the container, but leaves it cached for
		 * reuse.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (gridViewList1 != null) {
				FixedGridView fgv = gridViewList1.get(position);
				if (fgv != null) {
					if (fgv.imageLoader != null) {
						fgv.imageLoader.release();

					}
					container.removeView(fgv);
				}
			}
		}

		/**
		 * After the base refresh, gives each cached page a new slice, for pages 0 up to the
		 * smaller of the page count and the cache size.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (viewPager != null) {
				MyPagerAdapter adapter = (MyPagerAdapter) viewPager
						.getAdapter();
				if (adapter != null) {
					int cnt = adapter.getCount();
					for (int i = 0; i < cnt && i < gridViewList1.size(); i++) {
						FixedGridView fgv = gridViewList1.get(i);
						StickerGridAdapter stadapter = (StickerGridAdapter) fgv
								.getAdapter();
						if (stadapter != null) {
							stadapter.setData(trimSubList(i));
							stadapter.notifyDataSetChanged();
						}

					}
				}
			}
		}

		/**
		 * Returning POSITION_NONE makes the pager drop and rebuild its pages. This happens only
		 * when the count has shrunk to 1 from a different value, for example going from 30 items
		 * (3 pages) to 8.
		 */
		@Override
		public int getItemPosition(Object object) {
			int count = getCount();
			if(count == 1&&lastCount!=count){
				
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

	}

	/**
	 * Each page owns an ImageLoader of capacity 12, which createFixedGridPage hands to the grid
	 * adapter; loaded bitmaps go to updateThumb with the index as the adapter position.
	 */
	class FixedGridView extends GridView {

		private ImageLoader imageLoader;
		private ImageLoader.ImageLoadListener listener;

		public FixedGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		public FixedGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public FixedGridView(Context context) {
			super(context);
			init();
		}

		private void init() {
			imageLoader = new ImageLoader(12);
			listener = new ImageLoader.ImageLoadListener() {

				@Override
				public void onImageLoaded(V2ResData data, Bitmap bitmap,
						int index) {
					updateThumb(FixedGridView.this, bitmap, index);
				}
			};
			imageLoader.setImageLoadListener(listener);

		}
	}

	/**
	 * Padding and spacing go through ScaleUtils; a tap maps the grid position to that page's
	 * adapter item, not to an index in the full list.
	 */
	private FixedGridView createFixedGridPage(List<ThemeDataNew> values) {
		final FixedGridView fgv = new FixedGridView(getContext());
		int hp = ScaleUtils.scale(24);
		int vp = ScaleUtils.scale(24);
		int hs = ScaleUtils.scale(16);
		int vs = ScaleUtils.scale(24);

		fgv.setPadding(hp, vp, hp, vp);
		fgv.setHorizontalSpacing(hs);
		fgv.setVerticalSpacing(vs);
		fgv.setNumColumns(PAGE_COLUMN);
		final StickerGridAdapter adapter = new StickerGridAdapter(getContext(),
				values);
		adapter.setImageLoader(fgv.imageLoader);
		fgv.setAdapter(adapter);
		fgv.setSelector(R.drawable.sticker_grid_item_selector);

		fgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mListener != null)
					mListener.onGridItemClicked((ThemeDataNew) adapter
							.getItem(position));
			}
		});

		return fgv;
	}
}
