/*
 * Keeps a stack of fragments shown one at a time in a container inside its own view. The
 * constructor seeds the stack with a root fragment, and onCreateView gives the container a fresh
 * id and shows the top fragment. pushFragment and popFragment replace the container's content and
 * grow or shrink the list. onBackPressed lets the top fragment handle Back before popping. Tab
 * title and icons come from the root fragment at index 0. pushFragment and popFragment use the
 * container's id, so onCreateView must run before them.
 */
package com.sytavex.srogen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class NavigationFragment extends EKFragment {
	
	/**
	 * First entry is the root; the last is the fragment shown.
	 */
	ArrayList<EKFragment> _fragments = null;
	ViewGroup _root_view = null;
	int rootViewId = 0x1000;
	static final int ROOT_CONTAINER_ID = 666;
	/**
	 * Shared by all instances; counts created views to derive container ids.
	 */
	static int createdCount = 0;
	
	public NavigationFragment(EKFragment rootFragment)
	{
		super();
		_fragments = new ArrayList<EKFragment>();
		_fragments.add(rootFragment);
	}
	
	public void pushFragment(EKFragment fragment)
	{
		// The pushed fragment is given this fragment as its navigator before it is shown.
		fragment.setNavigationFragment(this);
		getActivity().getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(android.R.anim.slide_in_left, 
	            android.R.anim.slide_out_right)  
		.replace(_root_view.getId(), fragment)
		.commit();
		
		_fragments.add(fragment);
	}
	 
	public boolean onBackPressed()
	{
		boolean result;
		// The top fragment handles Back first; only if it returns false is it popped, and with the
		// root alone false is returned so the caller handles Back.
		if (!_fragments.get(_fragments.size()-1).onBackPressed())
		{
			if (_fragments.size()>1)
			{
				popFragment();
				result = true;
			}
			else
				result = false;
		}
		else
			result = true;
				
		return result;
	}
	
	public void popFragment()
	{
		// The top is removed first so the lookup below picks the fragment under it, e.g. [A, B]
		// goes back to showing A.
		_fragments.remove(_fragments.size()-1);
		getActivity().getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(android.R.anim.slide_in_left, 
	            android.R.anim.slide_out_right)  
		.replace(_root_view.getId(), _fragments.get(_fragments.size()-1))
		.commit();
	}
	  
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup unused, Bundle savedInstanceState) {
	    	View root_view = inflater.inflate(R.layout.fragment_navigation, null);
	    	_root_view =(ViewGroup)root_view.findViewById(R.id.navigation_root);
	    	// Each created view gets its own id above the fixed ones, so two stacks never share one.
	    	rootViewId = 0x1000 + createdCount;
	    	// The first view created gets 0x1000, the next one 0x1001.
	    	_root_view.setId(rootViewId);
	    	 
	      try
	      {
	    	  	// Counted before the transaction, so an IllegalStateException from it still uses
	    	  	// up the id.
	    	  	createdCount++;
	    	  if (_fragments != null && _fragments.size() > 0)
	    	  {
	    		  // When the view is recreated, the fragment on top of the stack is shown again,
	    		  // not the root.
	    		  EKFragment fragment = _fragments.get(_fragments.size()-1);
	    		  
	    		    fragment.setNavigationFragment(this);
	    		
	    			getActivity().getSupportFragmentManager().beginTransaction()
		    		.replace(_root_view.getId(), fragment)
		    		.addToBackStack(null)
		    		.commit();
		    		
	    	  }
	    	    		
	      } catch (IllegalStateException ex)
	      {
	    	ex.printStackTrace();
	      }
	      
	        return root_view;
	    }
	    
	    @Override
	    public String tabbarTitle()
	    {
	    	String result = null;
	    	if (_fragments != null && _fragments.size()>0)
	    	{
	    		// The root fragment sets the tab no matter what is pushed above it.
	    		EKFragment fragment = _fragments.get(0);
	    		result =fragment.tabbarTitle();
	    	}
	    	
	    	return result;
	    }
	    
	    
	    @Override
	    public int tabbarIcon()
	    {
	    	int result = 0;
	    	if (_fragments != null && _fragments.size()>0)
	    	{
	    		EKFragment fragment = _fragments.get(0);
	    		result =fragment.tabbarIcon();
	    	}
	    	
	    	return result;
	    }
	    
	    @Override
	    public int tabbarIconSelected()
	    {
	    	int result = 0;
	    	if (_fragments != null && _fragments.size()>0)
	    	{
	    		EKFragment fragment = _fragments.get(0);
	    		result =fragment.tabbarIconSelected();
	    	}
	    	
	    	return result;
	    }
	  
	}
