package com.dorsadex.rpa.core;

import groovy.lang.Binding;

public class BindingUtils {
	// The binding's variable of that name, or null where it has none (getVariable would throw).
	public static Object getTypedPropertyValue(Binding binding, String name) {
		return binding.hasVariable(name) ? binding.getVariable(name) : null;
	}
}
