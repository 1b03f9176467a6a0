package com.ralnevan.android.jp;

import com.ralnevan.android.ServiceFactory;

/**
 * The JP region's service factory.
 */
public class JPServiceFactory extends ServiceFactory {

	public JPServiceFactory() {
	}
}
