/*
 * Shows a hand image that switches between clicked, unclicked and thumbs-up drawables, and keeps
 * the sum of the offsets applied to it. Because layout puts the view back at its laid-out bounds,
 * onLayout re-applies the stored offsets, and resetPosition moves the view back by those totals.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalmetor.library.R;

public class PointerHand extends ImageView
{
	int mTopBottomOffset;
	int mLeftRightOffset = 0;
	
	public PointerHand( Context mContext )
	{
		super( mContext );
	}

	public PointerHand( Context mContext, AttributeSet mAttributeSet)
	{
		super( mContext, mAttributeSet );
		this.setScaleType( ScaleType.FIT_CENTER );
		// Starts with the unclicked image; the one-argument constructor sets no image or scale
		// type.
		unClick();
	}
	
	public void click() {
		this.setImageResource( R.drawable.tutorial_hand_clicked );
	}
	
	public void unClick() {
		this.setImageResource( R.drawable.tutorial_hand_unclicked );
	}
	
	public void giveThumbsUp() {
		this.setImageResource( R.drawable.tutorial_thumb_up );
	}
	
	public void resetPosition() {
		// Going through the overridden offset methods also brings each stored total back to zero.
		this.offsetTopAndBottom(-mTopBottomOffset);
		this.offsetLeftAndRight(-mLeftRightOffset);
	}
	
	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bot )
	{
		super.onLayout(changed, left, top, right, bot);
		
		// Layout resets the position, so re-apply the stored offsets
		final int offsetT = mTopBottomOffset;
        final int offsetL = mLeftRightOffset;
        
    	// Cleared before re-applying because the offset overrides add to these fields, which would
    	// otherwise double.
    	mLeftRightOffset = 0;
    	mTopBottomOffset = 0;

        offsetTopAndBottom(offsetT);
        offsetLeftAndRight(offsetL);
	}
	
	@Override
	public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        
        mTopBottomOffset += offset;
    }

    @Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        
        mLeftRightOffset += offset;
    }

	public int getTopBottomOffset() {
		return mTopBottomOffset;
	}

	public int getLeftRightOffset() {
		return mLeftRightOffset;
	}
	
}
