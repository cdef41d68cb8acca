/*
 * Static helpers that each begin one transaction on the given FragmentManager, apply a single
 * replace, add, detach or remove, and commit it; replace and add can also push the transaction on
 * the back stack under an optional name.
 */
package com.pelvera.maps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentFactory {
	
	public FragmentFactory(){
		
	}
	
	public static void replaceFragment(FragmentManager manager, int idReplace, Fragment fragment,  boolean addToStack)
	{
		// Delegates with a null name, so the back-stack entry has no name.
		replaceFragment(manager, idReplace, fragment, addToStack, null);
	}	
	
	public static void replaceFragment(FragmentManager manager, int idReplace, Fragment fragment,  boolean addToStack, String inTransactionName)
	{		
		
		FragmentTransaction transaction = manager.beginTransaction();		
		
		transaction.replace(idReplace, fragment); 
		if (addToStack)
			transaction.addToBackStack(inTransactionName); 		
		transaction.commit();
	}
	
	public static void addFragment(FragmentManager manager, int idReplace, Fragment fragment,  boolean addToStack)
	{
		addFragment(manager, idReplace, fragment, addToStack, null);
	}
	
	public static void addFragment(FragmentManager manager, int idReplace, Fragment fragment,  boolean addToStack, String inTransactionName)
	{		
		
		FragmentTransaction transaction = manager.beginTransaction();		
		
		transaction.add(idReplace, fragment); 
		if (addToStack)
			transaction.addToBackStack(inTransactionName); 
		// Adds use commitAllowingStateLoss, so they do not throw after the host's state is saved,
		// though the change can be lost on restore; the other helpers use commit, which throws in
		// that case.
		transaction.commitAllowingStateLoss();
	}
	
	public static void detachFragment(FragmentManager manager, Fragment fragment){
		FragmentTransaction transaction = manager.beginTransaction();
		
		transaction.detach(fragment);  
		
		transaction.commit();
	}

	public static void removeFragment(FragmentManager manager, Fragment fragment){
		FragmentTransaction transaction = manager.beginTransaction();
		
		transaction.remove(fragment);  
		
		transaction.commit();
	}

}
