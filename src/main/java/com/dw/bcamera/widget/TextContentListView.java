/*
 * A RelativeLayout built from text_content_list that shows a list of text template strings, an
 * empty message for the "mine" tab, or a reload panel for when there is no network. Callers set
 * data with setAdapterData and the tab key with setCurTab, then call showListView. Tapping an item
 * passes data.get(position) to the OnListItemClickListener. When scrolling stops, the first
 * visible position and its top offset are saved per tab in the maps held by BTEngine's config, and
 * showListView reads them back. Tapping the reload panel checks the network, then either shows a
 * tip or asks the common manager to load text templates.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.photoeffect.TextResListAdapter;
import com.dw.bcamera.util.Utils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class TextContentListView extends RelativeLayout {

	private Context mContext;

	private ListView mDescListView;

	private TextResListAdapter mTextResListAdapter;

	/**
	 * The same list reference is handed to the adapter, so click positions index straight into it.
	 * It must be set before the list is shown or clicked.
	 */
	private List<String> data;

	/**
	 * This is the key into the position and top-offset maps. It must be set before showListView so
	 * that the right tab's scroll state is restored.
	 */
	private int mCurTab;

	/**
	 * The click handler calls this without a null check, so it must be set before the user can tap
	 * an item.
	 */
	private OnListItemClickListener mItemClickListener;

	private TextView mMineEmptyTv;

	private RelativeLayout mReloadLayout;

	private ImageView mReloadIv;

	private TextView mReloadTv;

	public void setOnListItemClickListener(OnListItemClickListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}

	public interface OnListItemClickListener {
		public void onItemClick(String path);
	}

	public TextContentListView(Context context) {
		super(context);
		mContext = context;

		View v = LayoutInflater.from(context).inflate(
				R.layout.text_content_list, this, true);
		
		mMineEmptyTv = (TextView) v.findViewById(R.id.tv_mine_empty);
		// Sizes come from ScaleUtils.scale. The text size uses COMPLEX_UNIT_PX so that the scaled
		// number is applied as raw pixels and not scaled again as sp.
		LayoutParams params = (LayoutParams) mMineEmptyTv.getLayoutParams();
		params.topMargin = ScaleUtils.scale(200);
		mMineEmptyTv.setLayoutParams(params);
		mMineEmptyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));

		// 没有网络的时候的布局
		mReloadLayout = (RelativeLayout) v.findViewById(R.id.layout_reload);
		mReloadIv = (ImageView) v.findViewById(R.id.iv_reload);
		LayoutParams paramsMy = (LayoutParams) mReloadIv.getLayoutParams();
		paramsMy.width = ScaleUtils.scale(58);
		paramsMy.height = ScaleUtils.scale(58);
		paramsMy.topMargin = ScaleUtils.scale(250);
		mReloadIv.setLayoutParams(paramsMy);

		mReloadTv = (TextView) v.findViewById(R.id.tv_net_unavailable);
		params = (LayoutParams) mReloadTv.getLayoutParams();
		params.topMargin = ScaleUtils.scale(40);
		mReloadTv.setLayoutParams(params);

		mDescListView = (ListView) v.findViewById(R.id.lv_heart_desc);
		mDescListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long idL) {
					    mItemClickListener.onItemClick(data.get(position));
					}
				});

		mDescListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// State is saved only when the list goes idle, so mid-fling positions are never
			// stored. For example, stopping on tab 2 with item 5 first and its top at -30 stores
			// 2→5 and 2→-30.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 获取第一个显示的item的位置
					int mVisiblePosition = mDescListView
							.getFirstVisiblePosition();
					// 保存第一个显示item的位置，以便之后恢复
					BTEngine.singleton().getConfig().getPositionMap()
							.put(mCurTab, mVisiblePosition);

					// The top can be negative when the first row is partly scrolled off, and
					// setSelectionFromTop reproduces that offset. It stays 0 if the list has no
					// children.
					int view2Top = 0;
					// 获取第一个显示的item的的位置的顶格的位置（也可能是item底格的位置）
					View view2 = mDescListView.getChildAt(0);
					if (view2 != null) {
						view2Top = view2.getTop();
					}
					// 保存第一个显示item的的位置的顶格的位置，以便之后恢复
					BTEngine.singleton().getConfig().getListTopMap()
							.put(mCurTab, view2Top);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// The network is checked first, so a tap with no connection only shows a tip and does not
		// start loading.
		mReloadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先判断网络是否可用
				if (!Utils.networkIsAvailable(mContext)) {
					CommonUI.showTipInfo(mContext, mContext.getString(R.string.str_network_unavail));
				} else{
					BTEngine.singleton().getCommonMgr().loadTextTemplate();
				}
			}
		});
	}

	/**
	 * Visibility is set only when it would change. Hiding uses GONE, so the view takes no layout
	 * space.
	 */
	public void showMineEmptyView(boolean show) {
		if (show) {
			if (mMineEmptyTv.getVisibility() != View.VISIBLE) {
				mMineEmptyTv.setVisibility(View.VISIBLE);
			}
		} else {
			if (mMineEmptyTv.getVisibility() == View.VISIBLE) {
				mMineEmptyTv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the reference is stored. Nothing is shown until showListView or updateListView pushes
	 * it to the adapter.
	 */
	public void setAdapterData(List<String> data) {
		this.data = data;
	}

	public void showListView(boolean show) {
		if (show) {
			if (mDescListView.getVisibility() != View.VISIBLE) {
				mDescListView.setVisibility(View.VISIBLE);
			}
			// The adapter is created on first show. Later calls reuse it and pass it the current
			// data list before notifying.
			if (mTextResListAdapter == null) {
				mTextResListAdapter = new TextResListAdapter(
						mContext, data);
				mDescListView.setAdapter(mTextResListAdapter);
			} else {
				mTextResListAdapter.setData(data);
				mTextResListAdapter.notifyDataSetChanged();
			}

			// Both maps must hold the tab. If either is missing, the list goes to the top. For
			// example, with a saved 5 and -30, row 5 is placed 30 px above the list's top edge.
			if (BTEngine.singleton().getConfig().getPositionMap()
					.containsKey(mCurTab)
					&& BTEngine.singleton().getConfig().getListTopMap()
							.containsKey(mCurTab)) {
				int pos = BTEngine.singleton().getConfig().getPositionMap()
						.get(mCurTab);
				int top = BTEngine.singleton().getConfig().getListTopMap()
						.get(mCurTab);
				initPosition(pos, top);
			} else {
				initPosition(0, 0);
			}
		} else {
			if (mDescListView != null && mDescListView.getVisibility() == View.VISIBLE) {
				mDescListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This works like showMineEmptyView, but for the no-network reload panel.
	 */
	public void showNoNetworkView(boolean show) {
		if (show) {
			if (mReloadLayout.getVisibility() != View.VISIBLE) {
				mReloadLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (mReloadLayout.getVisibility() == View.VISIBLE) {
				mReloadLayout.setVisibility(View.GONE);
			}
		}
	}

	public void setCurTab(int curTab) {
		mCurTab = curTab;
	}

	public int getCurTab() {
		return mCurTab;
	}

	/**
	 * This performs the adapter step of showListView but leaves visibility and scroll position
	 * untouched.
	 */
	public void updateListView() {
		if (mTextResListAdapter == null) {
			mTextResListAdapter = new TextResListAdapter(
					mContext, data);
			mDescListView.setAdapter(mTextResListAdapter);
		} else {
			mTextResListAdapter.setData(data);
			mTextResListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Row pos is placed top pixels below the list's top edge. A negative top places the row partly
	 * above that edge.
	 */
	public void initPosition(int pos, int top) {
		mDescListView.setSelectionFromTop(pos, top);
	}
}
