/*
 * Fills a Spinner, found by id in the activity, with the values of a SparseArray in index order,
 * and maps the selected position back to that entry's key.
 */
package com.dalmeria.ekapija.bih;

import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SpinnerAdapter {

	private final Spinner mSpinner;
	private final SparseArray<String> mOptions;
	
	public SpinnerAdapter(AppActivity context, int spinnerResource, SparseArray<String> options) {
		mSpinner = (Spinner) context.findViewById(spinnerResource);
		mOptions = options;
		
		// load list of options to spinner
		String[] optionsArray = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
        	optionsArray[i] = options.valueAt(i);
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.z_spinner_item, optionsArray);
    	adapter.setDropDownViewResource(R.layout.z_spinner_check_item);
        mSpinner.setAdapter(adapter);
	}
	
    public int getValue(){
    	// Positions match SparseArray indexes because the adapter array was filled in index order;
    	// with options {5:"A", 9:"B"}, selecting "B" at position 1 returns key 9.
    	return mOptions.keyAt(mSpinner.getSelectedItemPosition());
    }

}
