/*
 * An EditText whose input connection reports backspace from a soft keyboard as a delete key,
 * letting a registered OnDeleteKeyListener handle it. Input methods may delete through
 * deleteSurroundingText instead of a key event; the wrapper turns a one-character backward delete
 * into a DEL key down and up pair, so both paths reach the same handling.
 */
package com.ralderia.module.connectpdf.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class SecurityEditText extends EditText  
{  
    private OnDeleteKeyListener deleteListener;  
  
    public SecurityEditText(Context context){  
        super(context);  
    }  
  
    public SecurityEditText(Context context, AttributeSet attrs){  
        super(context, attrs);  
    }  
  
    public SecurityEditText(Context context, AttributeSet attrs, int defStyle)  
    {  
        super(context, attrs, defStyle);  
    }  
  
    @Override  
    public InputConnection onCreateInputConnection(EditorInfo outAttrs){  
        return new DeleteAwareInputConnection(super.onCreateInputConnection(outAttrs),true);  
    }  
  
    private class DeleteAwareInputConnection extends InputConnectionWrapper  
    {  
        public DeleteAwareInputConnection(InputConnection target,boolean mutable){  
            super(target, mutable);  
        }  
  
        @Override  
        public boolean sendKeyEvent(KeyEvent event){  
            // With a listener set, the delete key down is consumed and never reaches the text;
            // without one, the event goes on to the wrapped connection as usual.
            if (event.getAction() == KeyEvent.ACTION_DOWN  
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL)  
            {  
                if (SecurityEditText.this.deleteListener != null)
                {  
                    SecurityEditText.this.deleteListener.onDeleteKey();  
                    return true;  
                }  
            }  
            return super.sendKeyEvent(event);  
        }  
  
        @Override  
        public boolean deleteSurroundingText(int beforeLength, int afterLength){  
            // Only a single-character delete before the cursor is converted; any other range
            // passes through unchanged. The result is true only if both synthetic key events
            // report success.
            if (beforeLength == 1 && afterLength == 0)  
            {  
                // 产生删除事件  
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL))  
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL));  
            }  
            return super.deleteSurroundingText(beforeLength, afterLength);  
        }  
    }  
  
    public void setOnDeleteKeyListener(OnDeleteKeyListener listener)
    {
        this.deleteListener = listener;
    }

    public interface OnDeleteKeyListener  
    {
        void onDeleteKey(); 
    }  
  
}
