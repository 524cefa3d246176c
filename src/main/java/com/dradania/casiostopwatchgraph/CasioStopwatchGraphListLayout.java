/*
 * Shows a stopwatch graph above a list of laps and keeps the two in step in both directions.
 * initView inflates the layout and connects the graph's update and scroll callbacks to the scale
 * labels, the horizontal scrollbar and the list. The list adapter reports list scrolls back to the
 * graph, but only while a scroll started on the list itself. When the space under the list is
 * short, a touch listener watches the drag direction and reports it through
 * IOnStopwatchListScrolledListener. The data, display-type, split and long-digit setters refresh
 * the adapter so the visible rows are rebuilt.
 */
package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CasioStopwatchGraphListLayout extends CasioStopwatchGraphLayoutBase {
	private final static String TAG = CasioStopwatchGraphListLayout.class.getSimpleName();
	
	private CasioStopwatchGraphView mStopwatchGraphView;
	private ListView mStopwatchListView;
	private StopwatchListAdapter mStopwatchListAdapter;
	/**
	 * Non-null only while the space under the list is below the margin dimension;
	 * onThisAndListSizeChanged creates it and drops it.
	 */
	private OnListScrollTouchListener mOnListScrollTouchListener = null;
	/**
	 * Picks split times or lap times for the rows and the time column title.
	 */
	private boolean mShowSplit = false;
	private IOnStopwatchListScrolledListener mOnStopwatchListScrolledListener = null;

	public interface IOnStopwatchListScrolledListener {
		/**
		 * Receives the touch listener's visibility flag: true after a downward finger drag past
		 * the threshold, or when the graph stops scrolling.
		 */
		void onListScrolled(boolean toUp);
	}
	
	public CasioStopwatchGraphListLayout(Context context) {
		super(context);
		initView(context);
	}

	public CasioStopwatchGraphListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CasioStopwatchGraphListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
	
	public void setOnStopwatchListScrolledListener(IOnStopwatchListScrolledListener listener) {
		mOnStopwatchListScrolledListener = listener;
	}
	
	/**
	 * Reached only from setVisible when the flag actually changes, so listeners see changes and
	 * never repeats.
	 */
	private void notifyOnStopwatchListScrolled(boolean toUp){
		Log.d(TAG, "notifyOnStopwatchListScrolled() scrollToUp=" + toUp);
		if (null != mOnStopwatchListScrolledListener){
			mOnStopwatchListScrolledListener.onListScrolled(toUp);
		}
	}

	private void initView(final Context context) {
		// Keeps every pointer of a multi-touch gesture with the child that got the first touch,
		// instead of splitting them between the graph and the list.
		setMotionEventSplittingEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.casio_stopwatch_graph_list, null);
		// The layout is inflated with a null root, so its root layout params are dropped and
		// match-parent params are supplied here.
		addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mStopwatchGraphView = (CasioStopwatchGraphView) view.findViewById(R.id.graph_view);
		
		// The seven scale labels are filled in order from getScaleTimes in onUpdateGraph.
		final TextView textScale[] = {
				(TextView)view.findViewById(R.id.text_scale_1),
				(TextView)view.findViewById(R.id.text_scale_2),
				(TextView)view.findViewById(R.id.text_scale_3),
				(TextView)view.findViewById(R.id.text_scale_4),
				(TextView)view.findViewById(R.id.text_scale_5),
				(TextView)view.findViewById(R.id.text_scale_6),
				(TextView)view.findViewById(R.id.text_scale_7)
		};
		final CasioHorizontalScrollBarView horizontalScrollBarView = (CasioHorizontalScrollBarView)view.findViewById(R.id.horizontal_scrollbar);
		final ImageView showAllImage = (ImageView)view.findViewById(R.id.image_show_all);
		
		mStopwatchListView = (ListView)view.findViewById(R.id.list_stopwatch);
		mStopwatchListAdapter = new StopwatchListAdapter();
		// The same adapter is the scroll listener and the click listener, so scroll state and
		// selection live in one object.
		mStopwatchListView.setOnScrollListener(mStopwatchListAdapter);
		mStopwatchListView.setAdapter(mStopwatchListAdapter);
		mStopwatchListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mStopwatchListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mStopwatchListView.setOnItemClickListener(mStopwatchListAdapter);
		
		// The touch listener choice depends on how much space is left under the list, so it is
		// checked again whenever that spacer is laid out.
		findViewById(R.id.space_under).addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				onThisAndListSizeChanged();
			}
		});
		
		mStopwatchGraphView.setStopwatchGraphViewListener(new CasioStopwatchGraphView.ICasioStopwatchGraphViewListener() {
			@Override
			public void onUpdateGraph() {
				// INVISIBLE rather than GONE keeps the scrollbar's space when the graph cannot
				// scroll.
				horizontalScrollBarView.setVisibility(mStopwatchGraphView.isEnableScroll() ? View.VISIBLE : View.INVISIBLE);
				
				long[] time = mStopwatchGraphView.getScaleTimes();
				
				// Stops at the shorter of the label and time arrays; a negative time hides its
				// label but still gives it the zero string.
				for (int i=0; i < textScale.length; i++){
					if(i >= time.length){
						// Over array bounds
						break;
					}
					TextView text = textScale[i];
					if(time[i] < 0){
						text.setVisibility(View.INVISIBLE);
						text.setText(CasioStopwatchGraphUtils.getTimeString(0));
					} else {
						text.setVisibility(View.VISIBLE);
						text.setText(CasioStopwatchGraphUtils.getTimeString(time[i]));
					}
				}
				
				// After 10 ms each label is given its own text again, which makes the labels lay
				// out and redraw once more.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						for (int i=0; i < textScale.length; i++){
							if(i >= textScale.length){
								break;
							}
							textScale[i].setText(textScale[i].getText());
						}
					}
				}, 10);
			}
			
			@Override
			public void onScroll(float per, boolean scrolling, boolean scrollList) {
				horizontalScrollBarView.scroll(per);
				if (scrollList){
					mStopwatchListAdapter.setScroll(mStopwatchListView, per);
				}
				if (null != mOnListScrollTouchListener){
					mOnListScrollTouchListener.setVisible(!scrolling);
				}
			}
		});
		
		// The icon follows isShowAll and is swapped on every click along with the mode.
		showAllImage.setImageResource(mStopwatchGraphView.isShowAll() ? R.drawable.qx_md1_sw_btn_zoom : R.drawable.qx_md1_sw_btn_all);
				
		showAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean show = !mStopwatchGraphView.isShowAll();
				mStopwatchGraphView.setShowAll(show);
				showAllImage.setImageResource(show ? R.drawable.qx_md1_sw_btn_zoom : R.drawable.qx_md1_sw_btn_all);
			}
		});
	}
	
	@Override
	public CasioStopwatchGraphView getStopwatchGraphView() {
		return mStopwatchGraphView;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		onThisAndListSizeChanged();
	}
	
	/**
	 * The existing listener is reused, so its last reported direction survives a resize; setting
	 * null removes the touch listener from the list.
	 */
	private void onThisAndListSizeChanged(){
		if(findViewById(R.id.space_under).getHeight() < getResources().getDimensionPixelSize(R.dimen.sw_graph_list_cannot_scroll_margin)){
			if (null == mOnListScrollTouchListener){
				mOnListScrollTouchListener = new OnListScrollTouchListener();
			}
		} else {
			mOnListScrollTouchListener = null;
		}
		mStopwatchListView.setOnTouchListener(mOnListScrollTouchListener);
	}
	
	@Override
	public void setStopwatchData(CasioStopwatchGraphData stopwatchData) {
		super.setStopwatchData(stopwatchData);
		// updateStopwatchData also clears the selected row, because old positions may not exist in
		// the new data.
		mStopwatchListAdapter.updateStopwatchData();
	}

	@Override
	public void setDisplayType(CasioStopwatchGraphData.DisplayType displayType) {
		super.setDisplayType(displayType);
		mStopwatchListAdapter.notifyDataSetChanged();
		// The show-all button is hidden when the display type is OFF; the diff title reads as
		// "from previous" for FASTEST_LAP and as "from target" otherwise.
		findViewById(R.id.image_show_all).setVisibility((displayType == CasioStopwatchGraphData.DisplayType.OFF) ? View.INVISIBLE : View.VISIBLE);
		((TextView)findViewById(R.id.text_list_title_diff)).setText((displayType == CasioStopwatchGraphData.DisplayType.FASTEST_LAP) ? R.string.sw_graph_list_title_diff_previous : R.string.sw_graph_list_title_diff_target);
	}

	@Override
	public void setShowSplit(boolean showSplit) {
		mShowSplit = showSplit;
		mStopwatchListAdapter.notifyDataSetChanged();
		((TextView)findViewById(R.id.text_list_title_time)).setText(mShowSplit ? R.string.sw_graph_list_title_split_time : R.string.sw_graph_list_title_lap_time);
	}
	
	@Override
	public void setIsLongDigitsEnabled(boolean isLongDigitsEnabled) {
		super.setIsLongDigitsEnabled(isLongDigitsEnabled);
		mStopwatchListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * IDLE means no scroll. SCROLL_FROM_LIST is a touch scroll on the list and the fling after it.
	 * SCROLL_FROM_OTHER is a fling that begins from idle, as smoothScrollToPositionFromTop
	 * reports, so graph-driven list moves are not echoed back to the graph.
	 */
	private enum ScrollState {
		IDLE,
		SCROLL_FROM_LIST,
		SCROLL_FROM_OTHER,
	}

	private final class OnListScrollTouchListener implements View.OnTouchListener {
		/**
		 * Pixels of vertical movement needed before a new direction is reported.
		 */
		private final static float SAMPLING = 5;
		private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		private float mBeforeY = 0;
		private boolean mVisible = true;
		
		public OnListScrollTouchListener() {
		}
		
		/**
		 * Always returns false, so the list still handles the touch and scrolls; this listener
		 * only watches.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int pointerIndex;
			float y;
			boolean changed = false;

			switch(event.getAction() & MotionEvent.ACTION_MASK){
				
			case MotionEvent.ACTION_DOWN:
				mActivePointerId = event.getPointerId(0);
				mBeforeY = event.getY();
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerIndex = event.getActionIndex();
				mActivePointerId = event.getPointerId(pointerIndex);
				mBeforeY = event.getY(pointerIndex);
				break;
				
			// Direction is sampled only while the list is scrolling. If the active pointer has
			// gone, it switches to pointer 0 and only resets the baseline, so the switch is not
			// read as a jump. Example: baseline 100 and y 107 differ by 7 > 5, so setVisible(true)
			// is called and the baseline becomes 107; a later y of 104 differs by only 3 and is
			// ignored.
			case MotionEvent.ACTION_MOVE:
				if(mStopwatchListAdapter.isScrolling()){
					pointerIndex = event.findPointerIndex(mActivePointerId);
					if (MotionEvent.INVALID_POINTER_ID == pointerIndex){
						mActivePointerId = event.getPointerId(0);
						pointerIndex = 0;
						changed = false;
					} else {
						changed = true;
					}
					
					y = event.getY(pointerIndex);
					if (changed){
						if (Math.abs(mBeforeY - y) > SAMPLING){
							setVisible(y > mBeforeY);
							mBeforeY = y;
						}
					} else {
						mBeforeY = y;
					}
				}
				break;
				
			// If the lifted pointer was the active one, tracking moves to pointer 0.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if(event.findPointerIndex(mActivePointerId) == -1){
					mActivePointerId = event.getPointerId(0);
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				mActivePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			}
			return false;
		}
		
		public void setVisible(boolean visible){
			if (mVisible != visible){
				mVisible = visible;
				notifyOnStopwatchListScrolled(mVisible);
			}
		}
		
	}
	
	/**
	 * Builds one row per lap from its position and bridges scroll positions between the list and
	 * the graph.
	 */
	private class StopwatchListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
		private ScrollState mScrollState = ScrollState.IDLE;
		/**
		 * INVALID_POSITION means no row is selected.
		 */
		protected int mSelectedPosition = ListView.INVALID_POSITION;
		protected final LayoutInflater mInflater;
		protected final Resources mResources;
		private final int mDividerHeight;
		private final int mItemHeight;
		
		public StopwatchListAdapter() {
			mInflater = LayoutInflater.from(getContext());
			mResources = getResources();
			// Divider height is fixed at 0, so the divider terms in the scroll math add nothing.
			mDividerHeight = 0;
			// Row height plus margin; used only to offset the diff text.
			mItemHeight = mResources.getDimensionPixelSize(R.dimen.sw_graph_list_margin) + mResources.getDimensionPixelOffset(R.dimen.sw_graph_list_item_height);
			updateStopwatchData();
		}
		
		public void updateStopwatchData(){
			mSelectedPosition = ListView.INVALID_POSITION;
			notifyDataSetChanged();
			
		}
		
		@Override
		public int getCount() {
			// getItem returns null, so getView builds each row from its position alone.
			return getStopwatchData().getLapSize();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public boolean isScrolling(){
			return (mScrollState != ScrollState.IDLE);
		}
		
		/**
		 * Turns a graph fraction into a first row and a pixel offset. Example: row height 100,
		 * list height 450, 10 laps, per 0.5 gives scrollPx = round((1000 - 450) * 0.5) = 275. The
		 * loop stops at offset 300 with index 3, and the offset becomes 25, so row 3's top sits 25
		 * px down and 275 px are scrolled. A duration of 0 makes it a jump.
		 */
		public void setScroll(AbsListView view, float per){
			int firstVisibleIndex;
			int offset;

			if (1 <= view.getChildCount()){
				int itemHeight = view.getChildAt(0).getHeight();
				int listHeight = view.getHeight();
				int dividers = view.getHeight() / itemHeight;
				int scrollPx = Math.round((getCount() * itemHeight - (listHeight - dividers * mDividerHeight)) * per);
				
				offset = 0;
				firstVisibleIndex = 0;
				while(offset < scrollPx){
					offset += itemHeight;
					firstVisibleIndex++;
				}
				offset -= scrollPx;
			} else {
				// With no rows laid out yet, the list goes to the top.
				firstVisibleIndex = 0;
				offset = 0;
			}
			
			view.smoothScrollToPositionFromTop(firstVisibleIndex, offset, 0);
		}
		
		/**
		 * Does the inverse of setScroll: the rows above the first visible one times the row
		 * height, plus the hidden part of that row, divided by the scrollable range and clamped to
		 * 0..1. Example: first visible row 2 with top -30 and row height 100 gives 230; with 10
		 * laps and list height 450 the range is 550, so per is about 0.418. It is forwarded only
		 * for list-started scrolls.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			float per;
			if(1 <= view.getChildCount()){
				int listHeight = view.getHeight();
				int dividers = visibleItemCount - 1;
				int pxList = listHeight - dividers * mDividerHeight;
				int itemHeight = view.getChildAt(0).getHeight();
				int pxItem = itemHeight * getCount();
				int offset = view.getChildAt(0).getTop() * -1;
				offset += itemHeight * firstVisibleItem;
				int scroll = pxItem - pxList;
				// If all rows fit, the range is zero or negative and the fraction is 0, which also
				// avoids dividing by zero.
				per = (scroll > 0) ? ((float)offset / (float) scroll) : 0.0f;
				per = Math.max(0.0f, per);
				per = Math.min(per, 1.0f);
			} else {
				per = 0.0f;
			}
			if (mScrollState == ScrollState.SCROLL_FROM_LIST){
				mStopwatchGraphView.setScroll(per);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState){
				mScrollState = ScrollState.IDLE;
			} else if (mScrollState == ScrollState.IDLE && AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState){
				mScrollState = ScrollState.SCROLL_FROM_OTHER;
			} else {
				mScrollState = ScrollState.SCROLL_FROM_LIST;
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectedPosition = position;
			notifyDataSetChanged();
			// Passes the 1-based lap number to the graph after redrawing the rows with the new
			// selection.
			mStopwatchGraphView.setSelectLap(mSelectedPosition + 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every colour, visibility and text below is set each
			// time to keep stale state from an earlier row out.
			if (null == convertView){
				convertView = mInflater.inflate(R.layout.casio_stopwatch_list_item, null);
			}

			View topDivider = convertView.findViewById(R.id.view_top_divider);
			TextView lapNumText = (TextView)convertView.findViewById(R.id.text_lap_num);
			TextView timePrefiexText = (TextView)convertView.findViewById(R.id.text_time_prefix_00);
			TextView lapTimeText = (TextView)convertView.findViewById(R.id.text_time);
			ImageView fastestImage = (ImageView)convertView.findViewById(R.id.image_fastest_icon);
			TextView diffText = (TextView)convertView.findViewById(R.id.text_diff);

			CasioStopwatchGraphData stopwatchData = getStopwatchData();
			CasioStopwatchGraphData.DisplayType type = getDisplayType();
			int lapNum = position + 1;
			long lapTime = mShowSplit ? stopwatchData.getSplitTime(position) : stopwatchData.getLapTime(position);
			long diffTime;
			// Diffs always use lap times, even in split mode; for the first lap in FASTEST_LAP
			// mode the diff is 0 and hidden below.
			if(type == CasioStopwatchGraphData.DisplayType.FASTEST_LAP){
				// From previous lap time
				diffTime = (position == 0) ? 0 : stopwatchData.getLapTime(position) - stopwatchData.getLapTime(position - 1);
			} else {
				// From target time
				diffTime = stopwatchData.getLapTime(position) - stopwatchData.getTargetTime();
			}
			boolean isHighlight = stopwatchData.isHighlight(position, type);
			// Laps with equal times can all match the fastest time, so more than one row can be
			// marked fastest.
			boolean isFastest = (stopwatchData.getLapTime(position) == stopwatchData.getFastestLapTime());
			boolean isSelected = (position == mSelectedPosition);

			// Background color
			convertView.setBackgroundColor(ContextCompat.getColor(getContext(), isSelected ? R.color.sw_graph_list_item_background_selected : R.color.sw_graph_list_item_background));
			topDivider.setBackgroundColor(ContextCompat.getColor(getContext(), (isSelected && (type == CasioStopwatchGraphData.DisplayType.FASTEST_LAP)) ? R.color.sw_graph_list_background_selected : R.color.sw_graph_list_background));

			// Lap number
			lapNumText.setText(String.format(Locale.US, "%03d", lapNum));
			lapNumText.setTextColor(ContextCompat.getColor(getContext(), isSelected ? R.color.sw_graph_list_item_text_selected : R.color.sw_graph_list_item_text_white));
			lapNumText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_medium), Typeface.NORMAL));

			// Prefix
			if (isLongDigitsEnabled() && !mShowSplit){
				timePrefiexText.setVisibility(View.INVISIBLE);
			} else {
				timePrefiexText.setVisibility(View.GONE);
			}
			
			// Lap time
			lapTimeText.setText(CasioStopwatchGraphUtils.getTimeSpanned(getContext(), lapTime, (isLongDigitsEnabled() && mShowSplit) ? true : false));
			// Time colour order is fastest, then highlight, then selected, then default; the diff
			// below puts selected first.
			if(isFastest){
				lapTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_fastest));
				lapTimeText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
			} else if(isHighlight){
				lapTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_highlight));
				lapTimeText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
			} else if(isSelected){
				lapTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_selected));
				lapTimeText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
			} else {
				lapTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_time_white));
				lapTimeText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
			}

			// Icon
			fastestImage.setVisibility(isFastest ? View.VISIBLE : View.GONE);

			// Diff
			float posZero = 0.0f;
			// Integer half of mItemHeight, negated (101 gives -50). In FASTEST_LAP mode it lifts
			// the diff halfway toward the previous row, which the diff is measured against.
			float posfastestLap = (int)(mItemHeight / 2) * -1;
			diffText.setTranslationY((type == CasioStopwatchGraphData.DisplayType.FASTEST_LAP) ? posfastestLap : posZero);
			
			// Diff value
			if((type == CasioStopwatchGraphData.DisplayType.FASTEST_LAP) && (position == 0)){
				// First Lap
				diffText.setVisibility(View.INVISIBLE);
			} else {
				diffText.setVisibility(View.VISIBLE);
				diffText.setText(CasioStopwatchGraphUtils.getDiffString(diffTime));
				
				if (isSelected){
					diffText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_selected));
					diffText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
				} else if(isFastest){
					diffText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_fastest));
					diffText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
				} else if(isHighlight){
					diffText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_highlight));
					diffText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
				} else {
					diffText.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_white));
					diffText.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
				}
				if(isSelected){
					diffText.setBackgroundResource(R.drawable.qx_md1_diff_base_blue);
				} else {
					diffText.setBackgroundResource(R.drawable.qx_md1_diff_base);
				}
			}
			
			return convertView;
		}
	}
}
