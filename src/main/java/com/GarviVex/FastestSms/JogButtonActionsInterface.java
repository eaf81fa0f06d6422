package com.GarviVex.FastestSms;

/**
 * Coordinates passed here are the touch event's own x and y.
 */
public interface JogButtonActionsInterface
{
		public  void  	onTouchDown( float x, float y );
		public	void	onTouchUp( float x, float y );
		public	void	onJogSwipeDismiss();
		public	void	onJogSwipeUnlock();
}
