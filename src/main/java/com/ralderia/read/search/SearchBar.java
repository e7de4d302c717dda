/*
 * Runs the search bar shown over a document: it finds a top input bar, a center area with a left
 * pane and a result list, and a bottom previous/next bar inside a host view, then wires their
 * listeners. Pressing Enter with non-blank text slides the result list in and calls search, which
 * bumps searchVersion, clears old results and asks the anonymous SearchResultPanel built in
 * bindListeners to start a new search. The panel reports back through
 * SearchResultPanel.SearchCallback, which updates the buttons, the count text, currentIndex and
 * highlightRects, and forwards to this class's own SearchCallback. The constructor must run
 * initViews before bindListeners, and setCallback must be called before a search or cancel,
 * because callback is used without a null check.
 */
package com.ralderia.read.search;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.Logger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocView;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class SearchBar {
	private boolean searched;
	/**
	 * Incremented once per search and handed to the result panel through getSearchId; it starts at
	 * 0, so the first search runs with id 1.
	 */
	private long searchVersion = 0;
	
	/**
	 * Text taken from the edit box on Enter; the prev and next clicks report it again with their
	 * search actions.
	 */
	public String query;
	/**
	 * Page index from the latest highlightRects report, passed on to the owner through
	 * onMatchChanged.
	 */
	public int currentIndex;
	/**
	 * Replaced by the list the panel reports, and set to null when a new search starts, so readers
	 * of this public field must handle null.
	 */
	public List<RectF> highlightRects = new ArrayList<RectF>();	
	/**
	 * Created in bindListeners, so it is null until the constructor has finished.
	 */
	public SearchResultPanel searchManager;	
	/**
	 * Owner callback; the cancel button and several result-panel callbacks call it without a null
	 * check.
	 */
	private SearchCallback callback;
	private Context context;
	private AppCore appInstance;
	private DocView document;
	private View rootView;
	
	public LinearLayout topShadow;
	public LinearLayout centerLayout;
	public View centerLeft;
	public LinearLayout centerRight;
	public LinearLayout bottomLayout;
	public LinearLayout bottomShadow;
	public LinearLayout topLayout;
	
	public EditText searchEdit;
	public ImageView clearButton;
	private Button cancelButton;
	private TextView totalText;
	public ListView resultList;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView resultButton;
	
	/**
	 * Mirrors whether the edit box has text; kept by SearchTextWatcher and starts true, so Enter
	 * does nothing until something is typed.
	 */
	private boolean textEmpty = true;
	/**
	 * initViews fills the view fields that bindListeners then attaches listeners to, so the two
	 * calls must stay in this order.
	 */
	public SearchBar(Context context, View root, DocView docView){
		this.context = context;
		this.appInstance = AppCore.getInstance();
		this.rootView = root;
		this.document = docView;
		this.initViews();
		this.bindListeners();
	}
	
	/**
	 * Each view is found through AppResource.resolveResourceId, which takes a resource name and
	 * the R id to use as a fallback; afterwards the bars are sized and the starting state is set.
	 */
	public void initViews(){
		topLayout = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_ll_top", R.id.rd_search_ll_top));
		searchEdit = (EditText) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_et_content", R.id.top_et_content));
		clearButton = (ImageView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_iv_clear", R.id.top_iv_clear));
		cancelButton = (Button) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_bt_cancel", R.id.top_bt_cancel));
		topShadow = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_ll_shadow", R.id.top_ll_shadow));
		
		centerLayout = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_ll_center", R.id.rd_search_ll_center));
		centerLeft = rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_center_left", R.id.rd_search_center_left));
		centerRight = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_center_right", R.id.rd_search_center_right));
		totalText = (TextView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "center_tv_total_number", R.id.center_tv_total_number));
		resultList = (ListView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "center_lv_result_list", R.id.center_lv_result_list));
		
		bottomLayout = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_ll_bottom", R.id.rd_search_ll_bottom));
		prevButton = (ImageView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_prev", R.id.bottom_iv_prev));
		nextButton = (ImageView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_next", R.id.bottom_iv_next));
		resultButton = (ImageView) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_result", R.id.bottom_iv_result));
		bottomShadow = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_ll_shadow", R.id.bottom_ll_shadow));
		
		// The casts assume the top and bottom bars sit in a RelativeLayout; both bars get the same
		// height, the pad dimension or the phone dimension.
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)topLayout.getLayoutParams();
		RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
		if(AppCore.getInstance().getDisplay().isPad()){
			topParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
			bottomParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
		}else{
			topParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
			bottomParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
		}
		topLayout.setLayoutParams(topParams);
		bottomLayout.setLayoutParams(bottomParams);
		
		// Focus goes to the edit box so typing can start at once.
		searchEdit.setFocusable(true);
		searchEdit.requestFocus();
		
		// Starting state: the center area is visible with a translucent background, but both panes
		// and the bottom bar are hidden until a search is made.
		centerLayout.setVisibility(View.VISIBLE);
		centerLayout.setBackgroundResource(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
		centerLeft.setVisibility(View.GONE);
		centerRight.setVisibility(View.GONE);
		
		bottomLayout.setVisibility(View.GONE);
		bottomShadow.setVisibility(View.GONE);
		// Needs centerLeft and centerRight, which were found above.
		adjustPanelWeights();
	}
	
	/**
	 * Keeps the clear button and textEmpty in step with the edit box after every change, including
	 * the setText("") calls in reset and clearText.
	 */
	public class SearchTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length() > 0){
				clearButton.setVisibility(View.VISIBLE);
				textEmpty = false;
			}else{
				clearButton.setVisibility(View.INVISIBLE);
				textEmpty = true;
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	/**
	 * Attaches every listener and builds searchManager with its callback; the panel must exist
	 * before its setCallback call below.
	 */
	public void bindListeners(){
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		searchEdit.setOnKeyListener(keyListener);
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCore.getInstance().getEventManager().onUserInteraction();
			}
		});
		//clear button
		clearButton.setOnClickListener(clickListener);
		//cancel button
		cancelButton.setOnClickListener(clickListener);
		//top
		topLayout.setOnClickListener(clickListener);
		//center
		centerLeft.setOnClickListener(clickListener);
		centerRight.setOnClickListener(clickListener);
		//bottom
		resultButton.setOnClickListener(clickListener);
		prevButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);		
		// Navigation stays disabled until the result panel reports a match position.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		
		// Returns false for every touch, so the center area never consumes touches.
		centerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				
				return false;
			}
		});
		
		// Returning true consumes every touch, so nothing beneath the bottom bar receives it.
		bottomLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// bindAdapter puts the panel's adapter into resultList; prepareSelection hides the
		// keyboard, slides the result list out and then switches to the bottom navigation state.
		searchManager = new SearchResultPanel(context, document) {
            @Override
            public void bindAdapter(BaseAdapter adapter) {
            	resultList.setAdapter(adapter);
            }

            @Override
            public void prepareSelection() {
				AppUtil.hideSoftInput(searchEdit);
				Animation anim;
				anim = AnimationUtils.loadAnimation(context, R.anim.view_anim_rtol_hide);
				// The panes are hidden and the bottom bar shown only in onAnimationEnd, so the
				// slide-out can finish before the layout changes.
				anim.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						centerRight.setVisibility(View.GONE);
						centerLeft.setVisibility(View.GONE);
						centerLayout.setBackgroundResource(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
						bottomLayout.setVisibility(View.VISIBLE);
						bottomShadow.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				anim.setStartOffset(0);
				centerRight.startAnimation(anim);
            }
        };
        
        // Every callback here runs against views found in initViews and against the owner's
        // callback field.
        searchManager.setCallback(new SearchResultPanel.SearchCallback() {
            @Override
            public boolean isPageVisible(int pageIndex, int index) {
            	if(index == 1){
            		prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous", R.drawable._30500_rd_search_previous)));
    				nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next_pressed", R.drawable._30500_rd_search_next_pressed)));
    				prevButton.setEnabled(false);
    				nextButton.setEnabled(false);
            	}else{
            		prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous", R.drawable._30500_rd_search_previous)));
    				nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next", R.drawable._30500_rd_search_next)));
    				prevButton.setEnabled(true);
    				nextButton.setEnabled(true);
            	}
				// These edge checks come after the base state so that being at the first or last
				// match always wins.
				if (searchManager.isAtFirst()) {
					prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous_pressed", R.drawable._30500_rd_search_previous_pressed)));
					prevButton.setEnabled(false);
                }
                if (searchManager.isAtLast()){
                	nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next_pressed", R.drawable._30500_rd_search_next_pressed)));
					nextButton.setEnabled(false);
                }
                callback.onMatchChanged(currentIndex);
                return callback.hasMatches();
            }
            @Override
            public void highlightRects(int pageIndex, List<RectF> rect) {
                currentIndex = pageIndex;
                highlightRects = rect;
                prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous", R.drawable._30500_rd_search_previous)));
				nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next", R.drawable._30500_rd_search_next)));
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
				if (searchManager.isAtFirst()) {
					prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous_pressed", R.drawable._30500_rd_search_previous_pressed)));
					prevButton.setEnabled(false);
                }
                if (searchManager.isAtLast()){
                	nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next_pressed", R.drawable._30500_rd_search_next_pressed)));
					nextButton.setEnabled(false);
                }
                callback.onMatchChanged(currentIndex);
            }

            @Override
            public void onResultCountChanged(int count) {
				// count + "" turns the count into a string for the format placeholder, so a count
				// of 12 is passed as "12".
				String text = String.format(context.getResources().getString(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.string, "rv_search_find_number", R.string.rv_search_find_number)),
						count + "");
                totalText.setText(text);
            }
            @Override
            public boolean isSearchFinished() {
                return callback.hasMatches();
            }

            @Override
            public long getSearchId() {
                return searchVersion;
            }
            @Override
            public void refreshView() {
        		prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous", R.drawable._30500_rd_search_previous)));
                nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next", R.drawable._30500_rd_search_next)));
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                if (searchManager.isAtFirst()) {
                	prevButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_previous_pressed", R.drawable._30500_rd_search_previous_pressed)));
                    prevButton.setEnabled(false);
                }
                if (searchManager.isAtLast()) {
                	nextButton.setImageDrawable(rootView.getResources().getDrawable(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.drawable, "rd_search_next_pressed", R.drawable._30500_rd_search_next_pressed)));
                    nextButton.setEnabled(false);
                }
            }
            
            @Override
            public void setItemClickListener(AdapterView.OnItemClickListener listener) {
            	resultList.setOnItemClickListener(listener);
            }
        });
	}

	/**
	 * Shared by the clear, cancel, top bar, both panes and the three bottom buttons; it reports
	 * user interaction first, then picks a branch by comparing the view id against each resolved
	 * id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppCore.getInstance().getEventManager().onUserInteraction();
			Animation anim;
			if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_iv_clear", R.id.top_iv_clear)) {
				clearText();
			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "top_bt_cancel", R.id.top_bt_cancel)){
					callback.onClose();
					AppUtil.hideSoftInput(searchEdit);
					AppCore.getInstance().getReadModule().setReadMode(1);
			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_ll_top", R.id.rd_search_ll_top)
					|| v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_center_right", R.id.rd_search_center_right)){

			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "rd_search_center_left", R.id.rd_search_center_left)){
				// A repeated click returns early, so a double tap cannot start a second hide
				// animation.
				if(AppUtil.isRepeatedClick()) {
					return;
				}
				AppUtil.hideSoftInput(searchEdit);
				// Same slide-out as prepareSelection: after the animation the panes are hidden and
				// the bottom navigation bar is shown.
				anim = AnimationUtils.loadAnimation(context, R.anim.view_anim_rtol_hide);
				anim.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						centerLayout.setBackgroundResource(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
						centerLeft.setVisibility(View.GONE);
						centerRight.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.VISIBLE);
						bottomShadow.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				anim.setStartOffset(0);
				centerRight.startAnimation(anim);
			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_result", R.id.bottom_iv_result)){
				bottomLayout.setVisibility(View.GONE);
				bottomShadow.setVisibility(View.GONE);
				centerLayout.setBackgroundResource(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_black_7f000000", R.color.ui_color_black_7f000000));
				centerLeft.setVisibility(View.VISIBLE);
				centerRight.setVisibility(View.VISIBLE);
				anim = AnimationUtils.loadAnimation(context, R.anim.view_anim_rtol_show);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {			
					}
				});
				anim.setStartOffset(0);
				centerRight.startAnimation(anim);
			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_prev", R.id.bottom_iv_prev)) {
				// Reports the action with code 1 and the current query before moving to the
				// previous match.
				appInstance.getEventManager().onSearchAction(document.getDocument(), query, 1);
				prev();
			}else if(v.getId() == AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.id, "bottom_iv_next", R.id.bottom_iv_next)) {
				// Same as prev, but with code 2 and showNext.
				appInstance.getEventManager().onSearchAction(document.getDocument(), query, 2);
				next();
			}
		}
	};
	
	/**
	 * Handles only Enter key-down; it returns true even when nothing is searched, so that key
	 * press is always consumed, while other keys and Enter key-up return false.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener(){
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
				AppCore.getInstance().getEventManager().onUserInteraction();
				// textEmpty stops an empty box, and the trim check stops whitespace: "   " passes
				// the first test but fails the second, so the keyboard is hidden and no search
				// runs.
				if(!textEmpty){
					Logger.log("==/", "l:"+searchEdit.getLeft()+", t:"+searchEdit.getTop()+", r:"+searchEdit.getRight()+", b:"+searchEdit.getBottom());
					query = searchEdit.getText().toString();
					AppUtil.hideSoftInput(searchEdit);
					if(query != null && !"".equals(query.trim())){
						searched = true;
						// The bottom navigation bar is hidden whenever a new search starts.
						if(bottomLayout.getVisibility() == View.VISIBLE){
							bottomLayout.setVisibility(View.GONE);
							bottomShadow.setVisibility(View.GONE);
						}
						// If the result list is already showing, the search runs at once;
						// otherwise the list slides in after a 300 ms offset and the search starts
						// when the animation ends.
						if(centerRight.getVisibility() == View.VISIBLE){
							search(query);
						} else {
							centerLayout.setBackgroundResource(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_black_7f000000", R.color.ui_color_black_7f000000));
							centerLeft.setVisibility(View.VISIBLE);
							// The left pane is unclickable during the slide-in, so a tap on it
							// cannot start the hide animation halfway through the show.
							centerLeft.setClickable(false);
							centerRight.setVisibility(View.VISIBLE);
							Animation anim = AnimationUtils.loadAnimation(context, R.anim.view_anim_rtol_show);
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
									centerLeft.setClickable(true);
									search(query);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationStart(Animation animation) {			
								}
							});
							anim.setStartOffset(300);
							centerRight.startAnimation(anim);
						}			
					}
				}
				return true;
			}
			return false;
		}
    };
	
	/**
	 * Must be called before cancel is pressed or any search result arrives.
	 */
	public void setCallback(SearchCallback scallback) {
        this.callback = scallback;
    }
	
	/**
	 * onClose runs on cancel, onMatchChanged receives currentIndex, and hasMatches answers
	 * isPageVisible and isSearchFinished.
	 */
	public interface SearchCallback {
        public void onClose();

        public void onMatchChanged(int matchIndex);

        public boolean hasMatches();
    }
	
	/**
	 * Reloads the hint and the cancel label from string resources.
	 */
	public void applyStrings(){
		searchEdit.setHint(context.getResources().getString(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.string, "rv_search_hint", R.string.rv_search_hint)));
		cancelButton.setText(context.getResources().getString(AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.string, "fx_string_cancel", R.string.fx_string_cancel)));
	}
	
	/**
	 * Clears the text (the watcher then hides the clear button), the results and the count;
	 * searchVersion and the pane state are left as they are.
	 */
	public void reset() {
		searchEdit.setText("");
		searchManager.clearResults();
		totalText.setText("");
	}
	
	/**
	 * searchVersion is raised before the panel is cleared and started, so getSearchId already
	 * returns the new id when startSearch runs. The panel's currentIndex goes back to -1 and
	 * highlightRects to null. The report uses the query field and startSearch uses the parameter,
	 * which are the same string when called from the key listener.
	 */
	private void search(String query) {
		totalText.setText("");
		searchVersion++;
		searchManager.clearResults();
		searchManager.currentIndex = -1;
		highlightRects = null;
		appInstance.getEventManager().onSearchAction(document.getDocument(), this.query, 0);
		searchManager.startSearch(query, 0);
    }
	
	private void clearText(){
		// The clear button is also hidden here, though setText("") already makes the watcher do
		// the same.
		searchEdit.setText(""); 
		clearButton.setVisibility(View.INVISIBLE);
	}
	
	private void prev(){
		searchManager.showPrevious();
	}
	
	private void next(){
		searchManager.showNext();
	}
	
	/**
	 * Public entry point that reapplies the pane weights.
	 */
	public void relayout(){
		adjustPanelWeights();
	}
	
	/**
	 * Width 0 with a weight divides the center row by ratio, and height -1 is MATCH_PARENT. A pad
	 * in landscape uses 2:1, giving the left pane two thirds; a pad in portrait splits it evenly;
	 * phones use 1:4 in both orientations, giving the result list four fifths.
	 */
	private void adjustPanelWeights(){
		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams)centerLeft.getLayoutParams();
		LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams)centerRight.getLayoutParams();
		if(appInstance.getDisplay().isPad()){
			if(appInstance.getDisplay().isLandscape()){
				leftParams.width = 0;
				leftParams.height = -1;
				leftParams.weight = 2;
				rightParams.width = 0;
				rightParams.height = -1;
				rightParams.weight = 1;
			}else{
				leftParams.width = 0;
				leftParams.height = -1;
				leftParams.weight = 1;
				rightParams.width = 0;
				rightParams.height = -1;
				rightParams.weight = 1;
			}
		}else{
			if(appInstance.getDisplay().isLandscape()){
				leftParams.width = 0;
				leftParams.height = -1;
				leftParams.weight = 1;
				rightParams.width = 0;
				rightParams.height = -1;
				rightParams.weight = 4;
			}else{
				leftParams.width = 0;
				leftParams.height = -1;
				leftParams.weight = 1;
				rightParams.width = 0;
				rightParams.height = -1;
				rightParams.weight = 4;
			}
		}
		// The params are set back on the views so the new weights are applied.
		centerLeft.setLayoutParams(leftParams);
		centerRight.setLayoutParams(rightParams);
	}
}
