/*
 * Lays out a list of bitmaps as columns of scaled images in two strips. The static strip holds at
 * most rowCount × columnCount images, and the moving strip holds every image; each strip is framed
 * by left and right spacers. Callers construct the view, then call setWidth, then setData, then
 * updateBitmap as images arrive. setData fills bitmaps, itemIds and the shared LayoutParams fields
 * that both build methods read. One GalleryTouchListener is attached to both strips and to each
 * static image, and it forwards only short taps to the OnItemClickListener.
 */
package com.duanqu.aizhufu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duanqu.aizhufu.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网格化显示图片的类
 * 用于具有XML属性的View。当系统通过XML文件创建View时使用这些构造函数，而不是代码文件
 */
public class CustomImageGallery extends LinearLayout{
	// 用来计算手误滑过的距离
	private float touchDownX = 0;
	//图片背景(item 的背景)
	private int backgroundRes;
	// bitmap默认的图片
	private int defaultBitmapRes;
	/**
	 * Holds the static strip; setData empties it and buildStopRows adds one horizontal row layout
	 * to it.
	 */
	private LinearLayout stopLayout;
	/**
	 * Holds the moving strip, which buildMoveRows rebuilds with one column per rowCount bitmaps.
	 */
	private LinearLayout moveLayout;
	/**
	 * Full pixel width given to setWidth; it feeds itemWidth, the side spacers and the swipe
	 * threshold of half the width.
	 */
	private int width;
	// 行数
	private int rowCount;
	// 列数
	private int columnCount;
	// 横向间隔
	private int itemSpacing;
	// item的宽度
	private int itemWidth;
	// 两边留出来的空行
	private int padding;
	// 需要显示的bitmap的集合
	private List<Bitmap> bitmaps;
	// 在没有移动图片时候存放静止的图片的二维数组
	private ImageView[][] stopImages;
	// 在手指移动图片时候存放移动图片的二维数组
	private ImageView[][] moveImages;
	// 显示在stopImages中的第一行第一个图片的下角标
	private int startIndex;
	// 显示在stopImages中的第一行最后一个图片的下角标
	private int endIndex;
	// 记录所有图片的id集合
	private int[] itemIds;
	/**
	 * Set through setOnItemClickListener and read by GalleryTouchListener at each tap.
	 */
	private OnItemClickListener clickListener;
	
	// 不同用法构造函数的参数解析
	// 1: Context - 用于访问程序的全局信息和访问系统的服务
	//2: AttributeSet - 一个你的自定义组件将要使用的属性的集合。你可以从系统资源包中获得共同的属性
	public CustomImageGallery(Context context) {
		// Both constructors share init, so views built from code and from XML get the same
		// inflated layout and defaults.
		super(context);
		init();
	}

	public CustomImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// 设置图片的点击事件
	public final void setOnItemClickListener(OnItemClickListener listener){
		this.clickListener = listener;
	}
	
	// 初始化
	private void init(){
		// 将R.layout.custom_gallery_view添加到当前的CustomImageGallery
		View customView = LayoutInflater.from(getContext()).inflate(R.layout.custom_gallery_view, null);
		// The inflated layout fills this view and is centred both ways.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		addView(customView, params);
		
		// custom_gallery_view must define stopLayout and moveLayout as LinearLayouts for these
		// casts and the later calls to work.
		stopLayout = (LinearLayout) customView.findViewById(R.id.stopLayout);
		moveLayout = (LinearLayout) customView.findViewById(R.id.moveLayout);
		// 布局不关联baseline
		stopLayout.setBaselineAligned(false);
		moveLayout.setBaselineAligned(false);
		
		rowCount = 1;
		endIndex = rowCount * columnCount - 1;
		columnCount = 2;
		// With one row and two columns, endIndex becomes 1 × 2 − 1 = 1, so the static window
		// covers bitmap indexes 0 and 1 while startIndex is 0.
		endIndex = rowCount * columnCount - 1;
		// Gap between items and the side padding, both in pixels; setWidth and setData read them.
		itemSpacing = 15;
		padding = 10;
		bitmaps = new ArrayList<Bitmap>();
		
		// One listener instance serves both strips and, later, each static image, so touchDownX is
		// shared across all of them.
		touchListener = new GalleryTouchListener();
		stopLayout.setOnTouchListener(touchListener);
		moveLayout.setOnTouchListener(touchListener);
	}
	// 设置gallery宽度
	public final void setWidth(int width) {
		this.width = width;
		// Item width splits what remains after the padding on both sides and the gaps between
		// columns; with width 720 it is (720 − 20 − 15) / 2 = 342 after integer division.
		itemWidth = (this.width - padding*2 - itemSpacing * (columnCount -1))/columnCount;
		// The item background and placeholder image are assigned only here, so setData must follow
		// setWidth for missing bitmaps to get the placeholder.
		backgroundRes = R.drawable.custom_image_gallery_item_bg_selector;
		defaultBitmapRes = R.drawable.recommend_subject_default_icon;
	}

	// 数据配置
	public final void setData(int[] itemIds, int count, HashMap<Integer, Bitmap> bitmapMap) {
		// itemIds is kept for updateBitmap lookups and image tags; it needs at least count
		// entries.
		this.itemIds = itemIds;
		// A count of zero keeps the previous bitmaps and views unchanged.
		if(count != 0){
			bitmaps = null;
			bitmaps = new ArrayList<Bitmap>();
			for(int i=0; i<count; i++){
				Bitmap bitmap = null;
				// Ids absent from the map get a freshly decoded placeholder, so bitmaps ends with
				// count entries in itemIds order.
				if(bitmapMap.get(this.itemIds[i]) == null){
					// 没有图片时用默认图片替换
					bitmap = BitmapFactory.decodeResource(getResources(), defaultBitmapRes);
				} else {
					bitmap = bitmapMap.get(this.itemIds[i]);
				}
				bitmaps.add(bitmap);
			}
			// 删除布局所有的子视图
			stopLayout.removeAllViews();
			// Both strips are emptied before rebuilding so repeated setData calls do not stack
			// rows.
			moveLayout.removeAllViews();
			// The LayoutParams below are stored in fields and reused for every spacer, gap and
			// column that both build methods add.
			rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// 宽20、高为padding的上下留白
			topSpacerParams = new LinearLayout.LayoutParams(20, padding);
			bottomSpacerParams = new LinearLayout.LayoutParams(20, padding);
			// 原始宽度减去间隔宽度减去显示图片的宽度等于空行的宽度
			int blankWidth = width - (columnCount - 1) * itemSpacing - columnCount * itemWidth;
			// 平均分配空行宽度
			int averageBlankWidth = blankWidth/2;
			// An odd leftover goes to the right: with width 720 and itemWidth 342, blankWidth is
			// 720 − 15 − 684 = 21, giving 10 pixels on the left and 11 on the right.
			leftSpacerParams = new LinearLayout.LayoutParams(averageBlankWidth, LayoutParams.MATCH_PARENT);
			rightSpacerParams = new LinearLayout.LayoutParams(blankWidth - averageBlankWidth, LayoutParams.MATCH_PARENT);
			// gapParams separates columns horizontally, and verticalGapParams separates images
			// inside a column.
			gapParams = new LinearLayout.LayoutParams(itemSpacing, LayoutParams.MATCH_PARENT);
			verticalGapParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemSpacing);
			
			// 建立stopLayout布局
			buildStopRows();
			
			// 建立moveLayout布局
			buildMoveRows();
		}
	}
	
	/**
	 * Replaces the bitmap stored for itemId and shows it in the moving strip. It also shows it in
	 * the static strip when its position lies between startIndex and endIndex. An unknown id
	 * changes nothing. setData must have built both image arrays first.
	 */
	public final void updateBitmap(Bitmap resource, int itemId){
		// 计算图片在数组itemIds中的位置(index)
		int index = -1;
		// only the first count ids have a bitmap
		for(int i=0; i<itemIds.length && i<bitmaps.size(); i++){
			// If itemIds holds duplicates, the first matching position wins.
			if(itemId == itemIds[i]){
				index = i;
				break;
			}
		}
		// 存在此id
		if(index != -1){
			bitmaps.set(index, resource);
			int i, j;
			// 对于每一个图片在数组moveImages中的具体地址的计算公式
			if((index + 1) % rowCount == 0){
				// Images are placed column by column, so position index maps to row index %
				// rowCount and column index / rowCount; with rowCount 2, index 3 gives (3 + 1) % 2
				// == 0, so row 1 and column 4 / 2 − 1 = 1.
				i = rowCount -1;
				j = (index + 1) / rowCount - 1;
			} else {
				// With rowCount 2, index 2 gives row 3 % 2 − 1 = 0 and column 3 / 2 − 1 + 1 = 1.
				i = (index + 1) % rowCount - 1;
				j = (index + 1) / rowCount - 1 + 1;
			}
			// 只显示一列的情况
			if(rowCount == 1){
				// With a single row, as init sets, every image sits in row 0 at column index.
				i = 0;
				j = index;
			}
			// The moving image keeps the height computed when it was built; only its picture
			// changes.
			moveImages[i][j].setImageBitmap(resource);
			// 只更新当前显示在stopImages中的图片。不用一次性加载全部保存在成员变量bitmaps中的图片
			if(index >= startIndex && index <= endIndex){
				// 计算图片在数组stopImages中的具体地址
				if((index + 1 - startIndex) % rowCount == 0){
					// Same column-major mapping, shifted by startIndex so the first static image
					// lands at row 0, column 0.
					i = rowCount -1;
					j = (index + 1 - startIndex) / rowCount - 1;
				} else {
					i = (index + 1 - startIndex) % rowCount - 1;
					j = (index + 1 - startIndex) / rowCount - 1 + 1;
				}
				// 只显示一列的情况
				if(rowCount == 1){
					i = 0;
					j = index - startIndex;
				}
				Log.e("index", index + "");
				Log.e("stopRow", i + "");
				Log.e("stopCol", j + "");
				// 更新静止图片
				stopImages[i][j].setImageBitmap(resource);
				// The static cell is resized to keep the new image's aspect ratio at itemWidth;
				// for a 200 × 300 image and itemWidth 342, the scale is 1.71 and the height is
				// (int)(300 × 1.71) = 513.
				float scale = (float)itemWidth/resource.getWidth();
				int itemHeight = (int)(resource.getHeight() * scale);
				// 按新图片重新设置高度
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				stopImages[i][j].setLayoutParams(params);
			}
		}
	}

	// 点击图片之后
	final class GalleryTouchListener implements View.OnTouchListener {

		/**
		 * Consumes DOWN, MOVE and UP so the rest of each gesture keeps reaching this listener;
		 * other actions such as CANCEL return false. On UP, only a horizontal movement under 10
		 * pixels counts as a tap, and every larger movement is ignored.
		 */
		@Override
		public final boolean onTouch(View v, MotionEvent e) {
			boolean result = false;
			// 获取点击的横坐标
			float x = e.getX();

			// MotionEvent 对象报告了触摸的位置，压力，大小，时间，方向和其他的数据。根据获得的键值的不同，一些数据可能不会应用MotionEvents。
			// ACTION_DOWN		单指按下
			// ACTION_UP		手指抬起
			// ACTION_MOVE		屏幕移动
			switch(e.getAction()){
			case MotionEvent.ACTION_DOWN :  // 按下touch_down
				// 获取按下时候的x坐标
				touchDownX = e.getX();
				result = true;
				break;
			case MotionEvent.ACTION_MOVE : // 滑动touch_move
				result = true;
				break;
			case MotionEvent.ACTION_UP : // 松开touch_up
				Log.e("ACTION_UP", "ACTION_UP");
				// With width 720, a swipe must cover more than 360 pixels to reach these two
				// branches, and both do nothing.
				if(touchDownX - x > (width/2)){ // 往左滑，不处理
					
				} else if(x - touchDownX > (width/2)){ // 往右滑，不处理
					
				} else {
					if(Math.abs(x - touchDownX) < 10.0f){ // 认为是点击操作
						// v is the view that received the touch, so a tapped static image arrives
						// carrying its item id as its tag.
						clickListener.onItemClick2(v);
					}
				}
				result = true;
				break;
			}
			return result;
		}

	}

	/**
	 * Layout parameters created in setData and shared by both build methods; every added view of a
	 * kind reuses the same instance.
	 */
	private LinearLayout.LayoutParams verticalGapParams;
	private LinearLayout.LayoutParams gapParams;
	private LinearLayout.LayoutParams rightSpacerParams;
	private LinearLayout.LayoutParams leftSpacerParams;
	private LinearLayout.LayoutParams bottomSpacerParams;
	private LinearLayout.LayoutParams topSpacerParams;
	private LinearLayout.LayoutParams rowParams;
	/**
	 * The fields below are scratch references overwritten for each view the build methods create;
	 * only the last view built stays referenced.
	 */
	private LinearLayout.LayoutParams itemParams = null;
	private LinearLayout columnLayout = null;
	private LinearLayout topSpacer = null;
	private LinearLayout bottomSpacer = null;
	private LinearLayout leftSpacer = null;
	private LinearLayout rightSpacer = null;
	private LinearLayout gapView = null;
	/**
	 * Created in init and attached to both strips and every static image.
	 */
	private GalleryTouchListener touchListener;
	/**
	 * 建立所有静态图片的列的方法(纵向)
	 */
	private void buildStopRows(){
		// The column count is the smaller of columnCount and the columns needed for all bitmaps;
		// with 1 row, 2 columns and 5 bitmaps it is 2, and with 1 bitmap it is 1.
		int col = 0;
		if(bitmaps.size() >= rowCount * columnCount){
			col = columnCount;
		} else {
			if(bitmaps.size() % rowCount == 0){
				col = bitmaps.size()/rowCount;
			} else {
				col = bitmaps.size()/rowCount + 1;
			}
		}
		// The array is rowCount × columnCount whatever the bitmap count, so cells past the last
		// bitmap stay null.
		stopImages = (ImageView[][]) Array.newInstance(ImageView.class, new int[]{rowCount, columnCount});
		// 在水平的RowsLayout布局中创建每一列的布局再把每一列的布局添加到RowsLayout布局中去
		leftSpacer = new LinearLayout(getContext());
		LinearLayout RowsLayout = new LinearLayout(getContext());
		// Set whether to align the baseline of the layout's children.
		// If set, the layout's baseline will be the baseline of the first child that has a baseline.Defaults to true.
		RowsLayout.setBaselineAligned(false); 
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
        // Each strip is built left to right as left spacer, columns separated by gaps, then right
        // spacer.
        RowsLayout.addView(leftSpacer, leftSpacerParams);
		
		for(int i=0; i<col; i++){
			// 1.新建一个列的布局
			columnLayout = new LinearLayout(getContext());
			// setOrientation设置方向(orientation = 1; vertical)
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			// Every column takes rowCount bitmaps except the last, which takes what remains;
			// bitmap (rowCount × i) + j fills row j of column i.
			int rows = bitmaps.size() - (rowCount*i);
			// 每一列显示的数量， 单列显示的个数
			if(rows >= rowCount){
				rows = rowCount;
			}
			topSpacer = new LinearLayout(getContext());
			columnLayout.addView(topSpacer, topSpacerParams);
			for(int j=0; j<rows; j++){
				// 2. row--- 添加每一张需要显示的图片
				Bitmap bitmap = bitmaps.get((rowCount*i)+j);
				// Static images also get the touch listener and their item id as tag, which a
				// tapped view passes on to the click listener.
				stopImages[j][i] = new ImageView(getContext());
				stopImages[j][i].setOnTouchListener(touchListener);
				if(backgroundRes != 0){
					stopImages[j][i].setBackgroundResource(backgroundRes);
				} else {
					stopImages[j][i].setBackgroundDrawable(null);
				}
				stopImages[j][i].setImageBitmap(bitmap);
				stopImages[j][i].setScaleType(ImageView.ScaleType.FIT_XY);
				stopImages[j][i].setTag(itemIds[(rowCount*i) + j]);
				
				// Height follows the bitmap's aspect ratio at itemWidth, and FIT_XY fills exactly
				// that box.
				float scale = (float)itemWidth/bitmap.getWidth();
				int itemHeight = (int)(bitmap.getHeight() * scale);
				itemParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				columnLayout.addView(stopImages[j][i], itemParams);
				// 每个图片之间间隔的距离
				if(j != rows - 1){
					gapView = new LinearLayout(getContext());
					columnLayout.addView(gapView, verticalGapParams);
				}
			}
			bottomSpacer = new LinearLayout(getContext());
			columnLayout.addView(bottomSpacer, bottomSpacerParams);
			// 3. 一列同一行的view全部加到RowsLayout视图中去。
			if(columnLayout.getChildCount() > 0){
				// 将每一个列添加到行布局中去
				RowsLayout.addView(columnLayout, rowParams);
				// 视图向右偏移间隔的距离
				if(i != col -1){
					gapView = new LinearLayout(getContext());
					RowsLayout.addView(gapView, gapParams);
				}
			}
		}
		rightSpacer = new LinearLayout(getContext());
		RowsLayout.addView(rightSpacer, rightSpacerParams);
		
		// 4. 显示RowLayout元素
		stopLayout.addView(RowsLayout,rowLayoutParams);
	}
	
	/**
	 * Builds the moving strip like buildStopRows, but with columns for all bitmaps and no touch
	 * listener or tags on the images; 5 bitmaps in one row give 5 columns.
	 */
	private void buildMoveRows(){
		int row = rowCount;
		int col = 0;
		if(bitmaps.size() % rowCount == 0){
			col = bitmaps.size()/rowCount;
		} else {
			col = bitmaps.size()/rowCount + 1;
		}
		// Sized to the exact column count, which updateBitmap indexes by bitmap position.
		moveImages = (ImageView[][]) Array.newInstance(ImageView.class, new int[]{row, col});
		// 在水平的RowsLayout布局中创建每一列的布局再把每一列的布局添加到RowsLayout布局中去
		leftSpacer = new LinearLayout(getContext());
		LinearLayout RowsLayout = new LinearLayout(getContext());
		// Set whether to align the baseline of the layout's children.
		// If set, the layout's baseline will be the baseline of the first child that has a baseline.Defaults to true.
		RowsLayout.setBaselineAligned(false); 
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		RowsLayout.addView(leftSpacer, leftSpacerParams);
		
		for(int i=0; i<col; i++){
			columnLayout = new LinearLayout(getContext());
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			// 每一列显示的数量
			int rows = bitmaps.size() - (rowCount*i);
			if(rows >= rowCount){
				rows = rowCount;
			}
			topSpacer = new LinearLayout(getContext());
			// 顶部留白
			columnLayout.addView(topSpacer, topSpacerParams);
			for(int j=0; j<rows; j++){
				Bitmap bitmap = bitmaps.get((rowCount*i)+j);
				moveImages[j][i] = new ImageView(getContext());
				if(backgroundRes != 0){// 判断是否存在backgroundres参数
					moveImages[j][i].setBackgroundResource(backgroundRes);
				} else {
					moveImages[j][i].setBackgroundDrawable(null);
				}
				moveImages[j][i].setImageBitmap(bitmap);
				moveImages[j][i].setScaleType(ImageView.ScaleType.FIT_XY);
				
				float scale = (float)itemWidth/bitmap.getWidth();
				int itemHeight = (int)(bitmap.getHeight() * scale);
				itemParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				columnLayout.addView(moveImages[j][i], itemParams);
				
				if(j != rows - 1){
					gapView = new LinearLayout(getContext());
					columnLayout.addView(gapView, verticalGapParams);
				}
			}
			bottomSpacer = new LinearLayout(getContext());
			columnLayout.addView(bottomSpacer, bottomSpacerParams);
			
			// 一列同一行的view全部加到水平的RowsLayout视图中去。
			if(columnLayout.getChildCount() > 0){
				RowsLayout.addView(columnLayout, rowParams);
				if(i != col -1){
					gapView = new LinearLayout(getContext());
					RowsLayout.addView(gapView, gapParams);
				}
			}
		}
		rightSpacer = new LinearLayout(getContext());
		// 右侧剩余的空间
		RowsLayout.addView(rightSpacer, rightSpacerParams);
		moveLayout.addView(RowsLayout,rowLayoutParams);
	}
	
	/*
	 * 图片被点击的时候获取的回调接口。
	 */
	public static interface OnItemClickListener {
	     /**
	      * Called with the touched view when a gesture on the gallery ends as a tap.
	      */
	     public void onItemClick2(View v);
	}
}
