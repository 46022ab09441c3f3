/*
 * Builds a draggable range selector laid over a video timeline. One RelativeLayout holds a
 * translucent middle strip between a left and a right handle view, and the layout's leftMargin
 * places it on the timeline. The constructor stores the allowed pixel and millisecond bounds and
 * calls init. init reads the pixels-per-second scale and the timeline bounds into static fields,
 * sizes the bar and derives startTime and DurationTime. Each handle's touch listener resizes the
 * layout while the opposite edge stays fixed, recomputes the times through computeTime, and asks
 * the ControlPanel to draw the frame at the moving edge. On release, the listener scrolls the
 * timeline to that edge.
 */
package com.teltario.microfilm.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.ControlPanel;

public class EditHorizontalScrollView extends RelativeLayout{

	private final String TAG = "DrawHorizontalScrollView";
	/**
	 * Pixel x on the timeline where time zero sits, which is half the control view's width; it is
	 * static, so each instance's init overwrites the value that all instances share.
	 */
	static public float ScorviewLeftBound = -1;
	/**
	 * Pixel x where the video ends; init sets it, and it also limits the requested length.
	 */
	static public float ScorviewRightBound = -1;
	/**
	 * Pixels per second, taken from the scrubber frame drawable's intrinsic width; every
	 * pixel-to-millisecond conversion divides by it.
	 */
	static private int UnitSecToLength;
	private Activity mActivity;
    private ObservableHorizontalScrollView mTimeLine;
    private ControlPanel mControlPanel;
    private View rbutton;           
    private View lbutton;
    private View selectArea;
    
    /**
     * Allowed pixel range for the inner edges of the selection; the handles themselves may extend
     * one IconWidth beyond it.
     */
    private float barLeftbound;
    private float barRightbound;

    /**
     * Allowed time range in milliseconds; startTime is raised to Leftboundtime and DurationTime is
     * capped at the span.
     */
    private float Leftboundtime;
    private float Rightboundtime;
      
    /**
     * Drag state shared by both handle listeners: x is the raw X at ACTION_DOWN, mx is the offset
     * since then, and the mDraw fields hold the margin and width captured at touch-down.
     */
    private int mx; 
    private int x; 
    private int mDrawLeftMargin;   
    private int mDrawSize;
    /**
     * Outer left and right edges of the whole bar in parent pixels, handles included; a
     * left-handle drag keeps mrightMargin fixed, and a right-handle drag keeps mleftMargin fixed.
     */
    private float mleftMargin; 
    private float mrightMargin; 
    @SuppressWarnings("unused")
    private final int MinTime = 3;
    @SuppressWarnings("unused")
    private final int StoMS = 1000;
	/**
	 * Replaced in init by the left handle drawable's intrinsic width.
	 */
	private int IconWidth = 20;
	private int startTime = 0;
    private int DurationTime = 0;
	
    public EditHorizontalScrollView(Activity activity, ObservableHorizontalScrollView timeLine, 
    		ControlPanel controlPanel, float startPos, float durationLength, float mbarleftbound, 
    		float mbarRightbound, float barLeftboundTime, float barRightboundTime){	
    	super(activity.getApplicationContext());
    	mActivity = activity;
    	mTimeLine = timeLine;
    	mControlPanel = controlPanel;
    	barLeftbound = mbarleftbound;
    	barRightbound = mbarRightbound;
    	Leftboundtime = barLeftboundTime;
    	Rightboundtime = barRightboundTime;
    	init(mActivity, startPos, durationLength);   	     
    }
    
    public void setScorviewVedioLeftBound() {
    	ScorviewLeftBound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2;
    } 
    
    public void setScorviewVedioRightBound() {
    	Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
    	// Total progress in milliseconds becomes seconds, times pixels per second, plus the
    	// half-width offset, plus one; for example, 12000 ms at 100 px/s with a 360 px offset
    	// gives 1561.
    	ScorviewRightBound = (mControlPanel.getTotalProgress()/1000.0F) * mDrawable.getIntrinsicWidth() + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2 + 1 ;
    }
    
    public void setSecLength() {
    	Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
        UnitSecToLength = mDrawable.getIntrinsicWidth();
    }
    
    public void setLeftMargin(int LeftMargin){
    	mleftMargin = LeftMargin;
    }
    
    public int getStartTime() {
    	return startTime;    	
    }
    
    public int getDurationTime(){
    	return DurationTime;
    }
    
    /**
     * Inner right edge, where the selection ends before the right handle.
     */
    public float getEndPos(){
    	return mrightMargin - IconWidth;
    }

    public int getScorviewRightBound(){
    	return (int)ScorviewRightBound;
    }
    
    public int getScorviewLeftBound(){
    	return (int)ScorviewLeftBound;
    }
    
    /**
     * Inner left edge, where the selection starts after the left handle.
     */
    public float getStartPos(){
    	return mleftMargin + IconWidth;
    }
    
    @SuppressLint("NewApi")
    void init(Activity mActivity, float startPos, float durationLength){
         
    	Context context = mActivity.getApplicationContext();
   	    // Get ScorviewBound
    	setScorviewVedioLeftBound();
    	setScorviewVedioRightBound();
        setSecLength();
    	
        // Shortens the requested length so the selection cannot run past the video end.
        if(startPos + durationLength > ScorviewRightBound)
        {
        	durationLength = ScorviewRightBound - startPos;
        }
     	   
    	// Measuring with unspecified specs yields the timeline's natural height, which the bar and
    	// every child use.
    	mTimeLine.measure(0, 0);
        int height = mTimeLine.getMeasuredHeight();

    	IconWidth = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_edit_l).getIntrinsicWidth();
    	// The handles sit outside the selection, so the outer left edge is one icon left of
    	// startPos and the total width adds two icons.
    	mleftMargin = startPos - IconWidth;
    	mrightMargin = mleftMargin + (int)durationLength + IconWidth*2;
    	
    	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(new RelativeLayout.LayoutParams((int) durationLength + IconWidth*2, height));
        // Read back so leftMargin is set on the params this view now holds.
        RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams) this.getLayoutParams();
        m.leftMargin = (int) mleftMargin;
        selectArea = new View(context);
      
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) durationLength, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        selectArea.setLayoutParams(params);
 	
        final Drawable selectimage = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_edit_c);     
        // Partial alpha keeps the timeline frames under the middle strip visible.
        selectimage.setAlpha(177);
		selectArea.setBackground(selectimage);  
		
   	    lbutton = new View(context);
   	    lbutton.setOnTouchListener(leftbar);
   	    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(IconWidth, height);
   	    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

   	    lbutton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_edit_l));
   	    lbutton.setLayoutParams(params1);
   	 
   	    rbutton = new View(context);
   		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(IconWidth, height);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

   	    rbutton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_edit_r));
   	    rbutton.setLayoutParams(params2);
   	    rbutton.setOnTouchListener(rightbar);
   	    
   	    // Adding the strip first draws the handles on top of it.
   	    this.addView(selectArea);
   	    this.addView(lbutton);
   	    this.addView(rbutton);
   	    
   	    // Converts the inner edges to milliseconds; with a 360 px offset, 100 px/s and startPos
   	    // 610, (610-360)/100*1000 = 2500 ms, and duration is the end time minus that.
   	    startTime = (int)((mleftMargin -  ScorviewLeftBound + IconWidth)/UnitSecToLength*1000);
	 	DurationTime = (int)((mrightMargin - ScorviewLeftBound - IconWidth)/UnitSecToLength*1000) - startTime;

	 	// Start rounds down and duration rounds up to 100 ms steps; for example, 2537 becomes 2500
	 	// and 4210 becomes 4300.
	 	if(startTime%100 != 0)
	 		startTime = startTime - (startTime%100);
	 	
	 	if(DurationTime%100 != 0)
	 		DurationTime = DurationTime - (DurationTime%100) + 100;
   	    	 	
	 	if(startTime <  Leftboundtime)
	 	{
	 		 startTime = (int)Leftboundtime;
	 	}
	 	
	 	if(DurationTime > Rightboundtime - Leftboundtime)
	 	{
	 		 DurationTime = (int)(Rightboundtime - Leftboundtime);
	 	}
    }
       
       //Left handle of the edit bar
    private View.OnTouchListener leftbar = new OnTouchListener(){
    
    @Override
	public boolean onTouch(View v,MotionEvent event){
   	    switch (event.getAction()){
   	        // Snapshots raw X, margin and width so each MOVE applies its total offset to the
   	        // touch-down layout instead of accumulating.
   	        case MotionEvent.ACTION_DOWN:                 
   	        	x = (int) event.getRawX();                     
   	        	RelativeLayout.LayoutParams mDraw = (RelativeLayout.LayoutParams) getLayoutParams();
   	        	mDrawLeftMargin = mDraw.leftMargin;
   	        	mDrawSize = mDraw.width;
   	        	break;
   	        case MotionEvent.ACTION_MOVE:
	      
   	        	mx = (int) (event.getRawX() - x); 
   	        	// Moving the left edge by mx shrinks the width by mx, so the right edge stays put.
   	        	int currentLeftPos = mDrawLeftMargin + mx;
   	        	int currentselectArea = mDrawSize - mx;
   	        	RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
   	        	//check left bound
   	        	if(currentLeftPos < barLeftbound - IconWidth)
   	        	{
   	        		// Past the left limit, pins the outer edge one icon left of barLeftbound and
   	        		// takes the width from the fixed right edge.
   	        		mleftMargin = mLayoutParams.leftMargin = (int)barLeftbound - IconWidth;	
   	        		mLayoutParams.width = (int)(mrightMargin - mleftMargin);
   	        		selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
   	        	}
   	        	else
   	        	{
   	        		mLayoutParams.leftMargin = currentLeftPos;
   	            	mleftMargin = currentLeftPos;
   	            	mLayoutParams.width = currentselectArea;
   	            	selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
   	        	}
   	        	//Duration limit
   	        	// min time = 3 sec plus both handle icons
   	        	
   	        	if(currentselectArea < UnitSecToLength*3 + IconWidth*2)
   	        	{
   	        		// Minimum is three seconds of pixels plus both handles, so 100 px/s and 20 px
   	        		// icons give 340 px; if the left edge would then cross its limit, the width
   	        		// becomes the whole allowed span, and the left edge is recomputed from the
   	        		// fixed right edge.
   	        		int W = UnitSecToLength*3 + IconWidth*2;

   	        		if(mrightMargin - W >= barLeftbound - IconWidth)
   	        		{
   	        			mLayoutParams.width = W;
   	        		}
   	        		else
   	        		{
   	        			mLayoutParams.width = (int) (barRightbound - barLeftbound + IconWidth*2);
   	        		}
   	        		mleftMargin = mLayoutParams.leftMargin = (int)(mrightMargin - mLayoutParams.width);	
   	        		selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
   	        	}
   	        	
   	        	// Reapplying the params triggers a relayout with the new margin and width.
   	        	setLayoutParams(mLayoutParams);   
   	        	
   	        	computeTime(mLayoutParams);
   	        	
   	          	try{
   	          		// Previews the frame 100 ms after the new start time; a NullPointerException
   	          		// from the panel is caught and ignored.
   	          		mControlPanel.drawScreenByTime((int)((mleftMargin -  ScorviewLeftBound + IconWidth)/UnitSecToLength*1000)+100);   	          		
   	        	}catch(NullPointerException e) {}
   	
   	        	break;
   	        case MotionEvent.ACTION_UP:

   	        try{
	   	        	// On release, scrolls the timeline to the start's pixel offset from time zero.
	   	        	mTimeLine.scrollTo((int)(mleftMargin - ScorviewLeftBound + IconWidth) , 0);
		       	}catch(NullPointerException e) {}
   	        break;
   	    	}
   	    
   	    return true;
  		}
  	};
   	   
   	//Right handle of the edit bar
   	View.OnTouchListener rightbar = new OnTouchListener(){
   	
   	public boolean onTouch(View v,MotionEvent event) {
   	    switch(event.getAction()){
   	    // Captures only the width; the left edge comes from mleftMargin, which this gesture does
   	    // not change.
   	    case MotionEvent.ACTION_DOWN:
   	        x = (int) event.getRawX();
   	        RelativeLayout.LayoutParams mDraw = (RelativeLayout.LayoutParams) getLayoutParams();
   	        mDrawSize = mDraw.width;
   	        break;
   	      
        case MotionEvent.ACTION_MOVE:
   	         
        	mx = (int) (event.getRawX() - x);           	
        	RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        	
        	int currentRightPos = (int) (mleftMargin + mDrawSize + mx);
   	        int currenSelectArea = mDrawSize + mx;
   	        
        	//check right bound
        	if(currentRightPos > barRightbound + IconWidth)
        	{
        		// Past the right limit, pins the outer right edge one icon beyond barRightbound.
        		mrightMargin = (int)barRightbound + IconWidth;	
        		mLayoutParams.width = (int)(mrightMargin - mleftMargin);
        		selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
        	}
        	else
        	{
        		mLayoutParams.width = currenSelectArea;
        		mrightMargin = mleftMargin + mLayoutParams.width;
              	selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
        	}
        	
        	//Duration limit
        	// min time = 3 sec plus both handle icons
   	        if(currenSelectArea < UnitSecToLength*3 + IconWidth*2)           	
        	{
        		//check Duration bound and Right margin bound
        		int i = UnitSecToLength*3 + IconWidth*2;
        		
        		// Applies the same three-second minimum but grows it rightward from the fixed left
        		// edge; the else branch caps the outer right edge at barRightbound plus one icon.
        		if(mleftMargin + UnitSecToLength*3 + IconWidth*2 < barRightbound + IconWidth)
        		{
        			mLayoutParams.width = (UnitSecToLength*3 + IconWidth*2);
        		}
        		else
        		{
        			mLayoutParams.width = (int)(barRightbound - mleftMargin + IconWidth);
        		}
        		
        		mrightMargin = mleftMargin + mLayoutParams.width;
            	selectArea.getLayoutParams().width = mLayoutParams.width - IconWidth*2;
        	}
        	
       	    setLayoutParams(mLayoutParams);
       	    
       	    computeTime(mLayoutParams);
			
       	 	try{
       	 		// Previews the frame 100 ms before the end time.
       	 		mControlPanel.drawScreenByTime((int)((mrightMargin - ScorviewLeftBound - IconWidth)/UnitSecToLength*1000)-100);  
       	 	}catch(NullPointerException e) {}       	 	
    	    break;
   	    case MotionEvent.ACTION_UP:
   	    	try{
       	 		// On release, scrolls to the end's pixel offset minus one pixel.
       	 		mTimeLine.scrollTo((int)(mrightMargin - ScorviewLeftBound - IconWidth -1), 0);      
       	 	}catch(NullPointerException e) {}  
            break;
   			}
   	
   		return true;
   	}
   	};
   	  
   	/**
   	 * Detaches every listener, nulls the timeline, panel and activity references, and removes all
   	 * children.
   	 */
   	public void free()
   	{
   		rbutton.setOnTouchListener(null); 
        lbutton.setOnTouchListener(null);       
        selectArea.setOnTouchListener(null);
        mTimeLine = null;
   		mControlPanel = null;
   		mActivity = null;
   		this.removeAllViews();
   	}

	/**
	 * Uses the same conversion, rounding and clamping as init, but reads the start from the
	 * params' leftMargin, which the listeners have just set alongside mleftMargin.
	 */
	private void computeTime(RelativeLayout.LayoutParams mLayoutParams) {
		startTime = (int)((mLayoutParams.leftMargin -  ScorviewLeftBound + IconWidth)/UnitSecToLength*1000);
   	    DurationTime = (int)((mrightMargin - ScorviewLeftBound - IconWidth)/UnitSecToLength*1000) - startTime;
   	    
	 	if(startTime%100 != 0)
	 		startTime = startTime - (startTime%100);
	 	
	 	if(DurationTime%100 != 0)
	 		DurationTime = DurationTime - (DurationTime%100) + 100;
	 	
	 	if(startTime <  Leftboundtime)
	 	{
	 		 startTime = (int)Leftboundtime;
	 	}
	 	
	 	if(DurationTime > Rightboundtime - Leftboundtime)
	 	{
	 		 DurationTime = (int)(Rightboundtime - Leftboundtime);
	 	}
	}   	
}
