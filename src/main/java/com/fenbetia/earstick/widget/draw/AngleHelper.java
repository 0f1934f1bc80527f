/*
 * Holds shared drawing state through one instance that is created up front: angles stored by key,
 * the last angle added, a mirror flag and a level string. The mirror flag is what
 * BitmapTaskExecutor reads for each frame. get returns the stored angle for a key, or the most
 * recently added angle when the key has none, so a lookup before any add gives 0.0.
 */
package com.fenbetia.earstick.widget.draw;

import com.fenbetia.earstick.util.FixSizeLinkedList;

/**
 * 帮助记录当前角度信息
 */


public class AngleHelper {
    private static final AngleHelper ourInstance = new AngleHelper();
    private String mLevel="500";
    private boolean isreversal;
    Float lastAngle=0.0f;
    FixSizeLinkedList<String ,Float> mData=new FixSizeLinkedList<>(500);
    public static AngleHelper getInstance() {
        return ourInstance;
    }

    private AngleHelper() {
    }
    public void add(String  key,Float angle){
        this.lastAngle=angle;
        mData.put(key,angle);
    }
    public Float get(String key){
        Float angle = mData.get(key);
       return angle==null?lastAngle:angle;
    }

    public void isReversal(boolean reversal){
        isreversal=reversal;
    }

    public boolean getReversal(){
        return isreversal;
    }

    public void setmLevel(String level){
        mLevel=level;
    }

    public String getLevel(){
        return mLevel;
    }
}
