/*
 * Holds one shared array of attribute ids, in a fixed order: three platform attributes first, at
 * indexes 0 to 2, then nine plain numeric ids, at indexes 3 to 11.
 */
package app.attrs;

public abstract class StyleAttributes
{
	/**
	 * Entries keep their listed order, so the position of an id in this array stays the same.
	 */
	public static final int[] attributes = {
	                                           android.R.attr.orientation, 
	                                           android.R.attr.clipToPadding,
	                                           android.R.attr.descendantFocusability, 
	                                           2130903484, 
	                                           2130903485, 
	                                           2130903486,
	                                           2130903487, 
	                                           2130903488, 
	                                           2130903634,
	                                           2130903913, 
	                                           2130903968,
	                                           2130903975};
}
