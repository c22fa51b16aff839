/*
 * Declares an activity with no fields or methods beyond those Activity provides.
 */
package ht;

import android.app.Activity;

public class Detail extends Activity{
	
	
}
