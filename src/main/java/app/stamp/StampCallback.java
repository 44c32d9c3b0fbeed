/*
 * Receives an owner's max stamp, or onComplete when the fetch could not connect.
 */
package app.stamp;

public interface StampCallback {

	void onStamp(int stamp);

	void onComplete();
}
