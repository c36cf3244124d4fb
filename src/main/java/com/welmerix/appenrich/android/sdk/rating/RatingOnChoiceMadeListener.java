/*
 * Callbacks through which RatingManager reports the user's final choice in the rating flow.
 */
package com.welmerix.appenrich.android.sdk.rating;

public interface RatingOnChoiceMadeListener {

	void onRate();

	void onRemind();

	void onFeedback();

	void onDiscard();

}
