/*
 * Shows a verification code as a row of fixed-size boxes while a SecurityEditText from the
 * inflated layout takes the actual keyboard input. Each character typed into that proxy moves into
 * the first empty box and the proxy is then cleared; a delete key press clears the last filled
 * box. The box with the focused background marks where the next character goes. Attributes are
 * read in the constructor, but the boxes are built only in onFinishInflate, which appendText,
 * deleteLast and getCode rely on.
 */
package com.ralderia.module.connectpdf.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class IdentifyingCodeView extends RelativeLayout
{ 

	/** 输入框的个数 */
	private int codeLength;
	/** 每个输入框的宽高 */
	private int itemSize;
	/** 输入框之间的分隔线 */
	private Drawable dividerDrawable;
	/** 输入框里文本字体大小 */
	private float textSize; 
	/** 输入框里文本颜色 */
	private int textColor;
	/** 当前输入框的背景 */
	private Drawable focusedBackground;
	/** 其他输入框的背景 */
	private Drawable normalBackground;
	/** 输入框输入数据监听 */
	private OnCodeChangeListener listener;
 
	/** 文本输入框的容器 */
	private LinearLayout container;
	/** 显示文本框 */
	private TextView[] boxViews;
	/** 代理edittext */
	private SecurityEditText codeEditText; 
	public IdentifyingCodeView(Context context){
		this(context, null);
		
	}
 
	public IdentifyingCodeView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
 
	public IdentifyingCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
 
		init(context, attrs, defStyle);
	}
 
	// 初始化
	private void init(Context context, AttributeSet attrs, int defStyle){ 
		LayoutInflater.from(context).inflate(R.layout._72000_newlogin_verifycode_et,this); 
		// 获得容器
		container = (LinearLayout) findViewById(R.id.container_et); 
		// 获得输入框
		codeEditText = (SecurityEditText) findViewById(R.id.et);
 
		// 获得自定义属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs, com.zaltero.mobile.pdf.lite.R.styleable.N, defStyle, 0);
		// Styled attribute indices and defaults: 0 box count (1), 1 box size in pixels (42), 2
		// divider, 4 text size in pixels (16), 3 text colour (opaque white), 5 and 6 the focused
		// and normal backgrounds.
		codeLength = typedArray.getInteger(0, 1);
		itemSize = typedArray.getDimensionPixelSize(1, 42);
		dividerDrawable = typedArray.getDrawable(2);
		textSize = typedArray.getDimensionPixelSize(4, 16);
		textColor = typedArray.getColor(3, 0xFFFFFFFF);
		focusedBackground = typedArray.getDrawable(5);
		normalBackground = typedArray.getDrawable(6);
 
		typedArray.recycle();
	} 
	@Override
	protected void onFinishInflate(){ 
		super.onFinishInflate();
		setupBoxes(getContext(), codeLength, itemSize, dividerDrawable, textSize, textColor);
		addBoxes(boxViews);
		bindListeners();
	}

	// 设置输入框属性
	private void setupBoxes(Context context, int codeLength, int itemSize, Drawable divider, float textSize, int textColor){ 
		codeEditText.setCursorVisible(false);
		// Limiting the proxy to codeLength characters caps a paste or burst of input at the number
		// of boxes.
		InputFilter[] filter = {new InputFilter.LengthFilter(codeLength)};  
		//设置验证长度
		codeEditText.setFilters(filter);
		if(divider != null){
			divider.setBounds(0, 0, divider.getMinimumWidth(), divider.getMinimumHeight());
			container.setDividerDrawable(divider);
		} 
		boxViews = new TextView[codeLength];
		for(int i = 0; i < boxViews.length; i++){
			TextView tv = new TextView(context);
	 
			// 设置字体大小
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(textColor);
	 
			// 每个输入框的大小
			tv.setWidth(itemSize);
			tv.setHeight(itemSize);
	 
			// 设置背景
			if(i==0){
				// The first box starts as the focused one, matching appendText's rule that the
				// first empty box comes next.
				tv.setBackgroundDrawable(focusedBackground);
 
			} else{
				tv.setBackgroundDrawable(normalBackground); 
			} 
			tv.setGravity(Gravity.CENTER);
			// 输入框本身不可获取焦点
			tv.setFocusable(false); 
			boxViews[i] = tv;
		}
	} 
	// 添加文本输入框到布局里
	private void addBoxes(TextView[] boxes){
		for(int i = 0; i < boxes.length; i++){
			container.addView(boxes[i]);
		}
	}
 
	// 为代理EditText绑定监听
	private void bindListeners(){ 
		codeEditText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count){ 
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after){ 
			} 
			public void afterTextChanged(Editable s){
				String text = s.toString();
				// 输入
				if(text == null || text.equals("")){
					// Clearing the proxy below fires this watcher again with empty text; returning
					// here ends that second pass.
					return;
				} 
				for(int i = 0; i < text.length(); i++){
					appendText(String.valueOf(text.charAt(i)));
				}
				// 每次输入完后重置代理edittext的文本
				codeEditText.setText("");
			}
		});
 
		codeEditText.setOnKeyListener( new OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Needed because the proxy is empty after every character, so a delete would
				// otherwise change nothing; consuming the key-down event clears one box per press.
				if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
					deleteLast(); 
					return true;
				} 
				return false;
			}
		});
	} 
	// 添加文本到第一个空的输入框
	public void appendText(String text){ 
		// For boxes 1,2,_,_ and text 3, the third box gets 3 and the normal background and the
		// fourth turns focused; when every box is full the text is dropped. A box holding only
		// whitespace counts as empty.
		for(int i = 0; i < boxViews.length; i++){
			TextView box = boxViews[i]; 
			String value = box.getText().toString().trim(); 
			// 找到第一个空的输入框
			if(value.equals("")){
				// 填入文本
				box.setText(text); 
				if(listener != null){
					listener.onTextAdded();
				} 
				box.setBackgroundDrawable(normalBackground); 
				// Skipped for the last box, where i + 1 equals codeLength and no next box exists.
				if(i + 1 <= codeLength-1){
					boxViews[i+1].setBackgroundDrawable(focusedBackground);
				} 
				break;
			}
		}
	} 
	// 删除最后一个文本框的内容
	public void deleteLast(){ 
		// For boxes 1,2,_,_ the second box is cleared and turns focused while the third goes back
		// to normal; with every box empty nothing happens and the listener is not called.
		for(int i = boxViews.length-1;i>=0;i--){
			TextView box = boxViews[i]; 
			// 找到最后一个有内容的文本框并清空
			String value = box.getText().toString().trim(); 
			if(value.equals("")){
				continue;
			} 
			box.setText("");
			if(listener != null){
				listener.onTextDeleted();
			} 
			// 将清空的输入框设为当前输入框
			box.setBackgroundDrawable(focusedBackground); 
			if(i+1 <= codeLength-1){
				boxViews[i+1].setBackgroundDrawable(normalBackground);
			} 
			break;
		}
	} 
	// 获取已输入的验证码
	public String getCode(){ 
	    StringBuffer code = new StringBuffer();
	    // Joins the trimmed box texts, so a partly filled view gives a shorter string, such as 12
	    // from four boxes.
	    for (TextView box : boxViews) {
	        code.append(box.getText().toString().trim());
        }
	    return code.toString();
	} 
	// 供外部调用添加监听
	public void setListener(OnCodeChangeListener listener){ 
		this.listener = listener;
	} 
	// 如果要监听用户输入，实现此接口
	public interface OnCodeChangeListener{
		public void onTextAdded(); 
		public void onTextDeleted(); 
	} 
}
