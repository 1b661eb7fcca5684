/*
 * Compound view that pairs a pointer image with a VerticalTextView, both inflated from
 * pointer_text. It exposes reading and writing the text, with a flag that shows or hides the
 * pointer alongside the text.
 */
package com.melraren.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ion.ioncamera.R;

public class RotateTextView extends RelativeLayout {  
	  
    private ImageView pointer;  
    private VerticalTextView title;  
  
    public RotateTextView(Context context) {  
        // Delegates to the two-argument constructor so inflation and child lookup happen in one
        // place.
        this(context, null);  
    }  
  
    public RotateTextView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        // Passing this with attachToRoot true adds the layout's children directly under this
        // RelativeLayout, which is why the findViewById calls below can find them; those calls
        // must come after this line.
        LayoutInflater.from(context).inflate(R.layout.pointer_text, this, true);  
        pointer = (ImageView) findViewById(R.id.pointer);  
        title = (VerticalTextView) findViewById(com.facebook.R.id.title);  
    }  
  
    public void setSingleLine(){  
          
    }  
      
    public void setTextColor(int textColor){  
          
    }  
      
    public void setEllipsize(TextUtils.TruncateAt at){  
          
    }  
  
    public void setTextSize(int unit, float size){  
          
    }  
      
    /**
     * Both getText and setText dereference title, so pointer_text must contain a VerticalTextView
     * with that id.
     */
    public String getText(){  
        return title.getText();  
    }  
  
    /**
     * showPointer shows the pointer. Hiding it with INVISIBLE keeps its space, so the text does not shift.
     */
    public void setText(String text, boolean showPointer) {  
        title.setText(text);  
        if(showPointer){  
            pointer.setVisibility(View.VISIBLE);  
        }else{  
            pointer.setVisibility(View.INVISIBLE);  
        }  
    }  
  
    /**
     * Same as the String overload, except the CharSequence is cast to String before being handed
     * to title.
     */
    public void setText(CharSequence text, boolean showPointer) {  
        title.setText((String) text);  
        if(showPointer){  
            pointer.setVisibility(View.VISIBLE);  
        }else{  
            pointer.setVisibility(View.INVISIBLE);  
        }  
    }  
  
    public void setTextAppearance(Context context, int textAppearance){  
          
    }  
}
