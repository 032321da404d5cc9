/*
 * Masks text in a field by presenting it as bullets of the same length, so cursor and selection
 * positions still line up with the real text. The real characters are never returned from the
 * wrapper.
 */
package in.bravaro.exam;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Arrays;

final class PinMask implements TransformationMethod {
    @Override public CharSequence getTransformation(CharSequence s, View v){
        // A null source is treated as empty text.
        return new Hidden(s==null?"":s);
    }
    @Override public void onFocusChanged(View v, CharSequence s, boolean focused,
                                         int direction, Rect previouslyFocusedRect){}

    /**
     * Keeps a reference to the source and reads only its length; toString and subSequence also
     * produce bullets, so copying the shown text yields no digits.
     */
    private static final class Hidden implements CharSequence {
        private final CharSequence source;

        Hidden(CharSequence source){this.source=source;}
        @Override public int length(){return source.length();}
        @Override public char charAt(int index){
            if(index<0||index>=length())throw new IndexOutOfBoundsException();
            return '•';
        }
        @Override public CharSequence subSequence(int start,int end){
            // e.g. subSequence(1,4) returns "•••".
            if(start<0||end<start||end>length())throw new IndexOutOfBoundsException();
            char[] mask=new char[end-start];
            Arrays.fill(mask,'•');
            return new String(mask);
        }
        @Override public String toString(){return subSequence(0,length()).toString();}
    }
}
