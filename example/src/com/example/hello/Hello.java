package com.example.hello;

import java.util.ResourceBundle;

/** Example class of the component: greets with the text of hello.properties. */
public class Hello {
	public static String greeting() {
		return ResourceBundle.getBundle("com.example.hello.hello").getString("greeting");
	}
}
