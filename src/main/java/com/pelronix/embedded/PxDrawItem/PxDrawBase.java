/*
 * Reads drawing records from a byte array with a cursor, mOffset, that each Parse method advances
 * by the size of what it read: 28 bytes for a matrix, 16 for a rectangle, and 4 for each int,
 * float or color. A subclass calls Reset with the record start, then the Parse methods in the
 * record's field order, then GetOffsetLength to report how many bytes it used. Every read depends
 * on the one before it, so the calls must follow the byte layout exactly.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.pelronix.embedded.PxDrawUtil;

public class PxDrawBase {
    protected int mOffset=0;
    protected int mStart=0;
    enum BorderImageModel{
        Fill,
        Border
    }
    enum BorderImageRepeatType{
        Stretch,
        Repeat
    }
    public class SliceImage{
        public BorderImageRepeatType repeat=BorderImageRepeatType.Repeat;
        public BorderImageModel model=BorderImageModel.Fill;
        public int sliceTopX=0;
        public int sliceTopY=0;
        public int sliceBottomX=0;
        public int sliceBottomY=0;

        SliceImage() {}
    }


    protected void ParseMatrix(Matrix matrix, byte[] data) {
        PxDrawUtil.SetMatrix(matrix, data, mOffset);
        mOffset += 28;
    }

    protected void ParseRect(Rect output, byte[] data) {
        PxDrawUtil.SetRect(output, data, mOffset);
        mOffset += 16;
    }

    /**
     * Reads four consecutive 4-byte ints, 16 bytes in all, into output[0..3].
     */
    protected void ParseWidth(int[] output, byte[] data) {
        for(int i=0;i<4;i++){
            output[i]=ParseInt(data);
        }
    }
    /**
     * Reads four packed colors, 16 bytes, through the single-color overload below.
     */
    protected void ParseColor(int[] output, byte[] data) {
        for(int i=0;i<4;i++){
            output[i]=ParseColor(data);
        }
    }
    protected void ParsePoint(float[] output, byte[] data) {
        for(int i=0;i<2;i++){
            output[i]=ParseFloat(data);
        }
    }
    /**
     * Reads four bytes at the cursor and passes them to GetColor in b,g,r,a order.
     */
    protected int ParseColor(byte[] data){
        byte r=data[mOffset],g=data[mOffset+1],b=data[mOffset+2],a=data[mOffset+3];
        mOffset+=4;
        return PxDrawUtil.GetColor(b,g,r,a);
    }
    /**
     * Reads eight floats, 32 bytes, into output[0..7].
     */
    protected void ParseRadius(float[] output, byte[] data) {
        for(int i=0;i<8;i++){
            output[i]=ParseFloat(data);
        }
    }
    protected float ParseFloat(byte[] data) {
        float ret = PxDrawUtil.GetFloat(data, mOffset);
        mOffset += 4;
        return ret;
    }
    protected int ParseInt(byte[] data) {
        int ret = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;
        return ret;
    }
    /**
     * Consumes 24 bytes. The first two ints are enum ordinals passed to values(), so an ordinal
     * outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    protected void ParseImageSlice(byte[] data,SliceImage slice) {
        slice.repeat=BorderImageRepeatType.values()[PxDrawUtil.GetInt(data,mOffset)];
        mOffset += 4;
        slice.model=BorderImageModel.values()[PxDrawUtil.GetInt(data,mOffset)];
        mOffset += 4;
        slice.sliceTopX=PxDrawUtil.GetInt(data,mOffset);
        mOffset += 4;
        slice.sliceTopY=PxDrawUtil.GetInt(data,mOffset);
        mOffset += 4;
        slice.sliceBottomX=PxDrawUtil.GetInt(data,mOffset);
        mOffset += 4;
        slice.sliceBottomY=PxDrawUtil.GetInt(data,mOffset);
        mOffset += 4;
    }
    protected int GetOffsetLength() {
        return mOffset - mStart;
    }


    /**
     * Moves past a 4-byte field without reading it and always returns 0, which keeps later fields
     * aligned.
     */
    protected int ParseLineType(byte[] data){
        mOffset+=4;
        return 0;
    }

    /**
     * Skips the byte at start. For example, Reset(10) sets mOffset and mStart to 11, and after a
     * matrix and a rectangle GetOffsetLength returns 55 - 11 = 44, a length that leaves out the
     * skipped byte.
     */
    protected void Reset(int start) {
        mOffset = start + 1;
        mStart = mOffset;
    }
}
