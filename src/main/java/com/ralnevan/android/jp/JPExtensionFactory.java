package com.ralnevan.android.jp;

import com.ralnevan.android.ExtensionFactory;

/**
 * The JP region's extension factory.
 */
public class JPExtensionFactory extends ExtensionFactory {

	public JPExtensionFactory() {
	}
}
