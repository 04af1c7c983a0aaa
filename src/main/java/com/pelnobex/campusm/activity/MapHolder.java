/*
 * An activity that, on creation, places a new TouchMap fragment into the fvFragment container of
 * the single-fragment layout, with a fade transition.
 */
package com.pelnobex.campusm.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.TouchMap;

//immediately load the map fragment
public class MapHolder extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the transaction, because replace targets R.id.fvFragment
		// inside it.
		setContentView(R.layout.activity_single_fragment);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		TouchMap map = new TouchMap();
		
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		transaction.replace(R.id.fvFragment, map);
		
		// commit is asynchronous, so the map fragment is attached after onCreate returns rather
		// than immediately.
		transaction.commit();
	}
}
